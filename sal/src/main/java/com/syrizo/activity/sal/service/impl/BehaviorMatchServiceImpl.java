/*
 * Writes and reads behavior-match rows through BehaviorMatchMapper: each add copies its arguments
 * into a new entity and inserts it, and a lookup returns every row for one activity, using an
 * entity as the filter.
 */
package com.syrizo.activity.sal.service.impl;

import com.google.common.base.Preconditions;
import com.syrizo.activity.dal.entity.BehaviorMatch;
import com.syrizo.activity.dal.mapper.BehaviorMatchMapper;
import com.syrizo.activity.sal.service.BehaviorMatchService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BehaviorMatchServiceImpl implements BehaviorMatchService {
    @Autowired BehaviorMatchMapper behaviorMatchMapper;
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addBahaviorMatch(Long bizId, Long recordId, Integer confId, String objectId, Long graphId, Long activityId, int fromId, int toId) {
        BehaviorMatch record = new BehaviorMatch();
        record.setBizId(bizId);
        record.setRecordId(recordId);
        record.setConfId(confId);
        record.setObjectId(objectId);
        record.setGraphId(graphId);
        record.setActivityId(activityId);
        record.setFromId(fromId);
        record.setToId(toId);
        // insertSelective writes only the fields that are set, so any column left null takes its
        // database default.
        behaviorMatchMapper.insertSelective(record);
    }

    @Override
    public List<BehaviorMatch> matchRecord(Long activityId) {
        Preconditions.checkArgument(activityId != null, "activityId is null!");
        // Only activityId is set on the probe entity, so select filters on that column alone and
        // returns an empty list when nothing matches.
        BehaviorMatch record = new BehaviorMatch();
        record.setActivityId(activityId);
        return behaviorMatchMapper.select(record);
    }
}
