/*
 * Records user behaviors and reads them back by id. addBehavior checks that bizId and confId are
 * present, copies the DTO onto a BehaviorRecord entity with its context serialized as a JSON
 * string, and inserts it inside a transaction. It then writes the record's id back onto the DTO.
 * queryRecordMap fetches records for a set of ids and indexes them by id.
 */
package com.syrizo.activity.sal.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.syrizo.activity.dal.entity.BehaviorRecord;
import com.syrizo.activity.dal.mapper.BehaviorRecordMapper;
import com.syrizo.activity.dto.Behavior;
import com.syrizo.activity.sal.service.BehaviorRecordService;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BehaviorRecordServiceImpl implements BehaviorRecordService {

    @Autowired
    private BehaviorRecordMapper behaviorRecordMapper;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addBehavior(Behavior behavior) {
        // Both ids are required; a missing one fails with IllegalArgumentException before anything
        // is written.
        Preconditions.checkArgument(behavior.getBizId() != null, "bizId is null!");
        Preconditions.checkArgument(behavior.getConfId() != null, "confId is null!");

        BehaviorRecord record = new BehaviorRecord();
        record.setBizId(behavior.getBizId());
        record.setConfId(behavior.getConfId());
        record.setObjectId(behavior.getObjectId());
        record.setBehaviorTime(behavior.getBehaviorTime());
        record.setBehaviorContext(JSONObject.toJSONString(behavior.getContext()));

        behaviorRecordMapper.insertSelective(record);
        // Copies the id that the insert left on the entity back onto the caller's DTO.
        behavior.setId(record.getId());

    }

    @Override
    public Map<Long, BehaviorRecord> queryRecordMap(Collection<Long> recordIds) {
        // A null or empty id collection skips the query and yields an empty map.
        if (CollectionUtils.isEmpty(recordIds)) {
            return Maps.newHashMap();
        }
        // Collectors.toMap throws IllegalStateException if two returned records share an id.
        return behaviorRecordMapper.queryBehaviorList(recordIds).stream().collect(Collectors.toMap(item -> item.getId(), Function.identity()));
    }
}
