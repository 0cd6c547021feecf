/*
 * Maintains the link rows between an activity graph and the behavior config ids that its triggers
 * and conditions use. addBehaviors builds one row per config id, carrying the graph's id and
 * bizId, and inserts all rows in one batch. updateBehaviors compares the stored ids with the
 * wanted set, deletes the ones that are no longer wanted and adds the new ones, all in one
 * transaction.
 */
package com.syrizo.activity.sal.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.activity.dal.entity.ActivityGraph;
import com.syrizo.activity.dal.entity.GraphBehavior;
import com.syrizo.activity.dal.mapper.GraphBehaviorMapper;
import com.syrizo.activity.sal.service.GraphBehaviorService;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GraphBehaviorServiceImpl implements GraphBehaviorService {


    @Autowired
    GraphBehaviorMapper graphBehaviorMapper;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addBehaviors(ActivityGraph graph, Set<Integer> confIds) {
        // A null or empty set inserts nothing.
        if (CollectionUtils.isNotEmpty(confIds)) {
            List<GraphBehavior> behaviors = Lists.newArrayList();
            for (Integer confId : confIds) {
                GraphBehavior gb = new GraphBehavior();
                gb.setGraphId(graph.getId());
                gb.setBizId(graph.getBizId());
                gb.setConfId(confId);
                behaviors.add(gb);
            }
            graphBehaviorMapper.batchInsert(behaviors);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateBehaviors(ActivityGraph graph, Set<Integer> confIds) {
        List<Integer> existIds = graphBehaviorMapper.queryBehaviors(graph.getBizId(), graph.getId());
        List<Integer> copyIds = Lists.newArrayList(existIds);
        // copyIds ends up holding the stored ids that are no longer wanted. For example, stored
        // [1,2,3] and wanted {2,4} give [1,3] to delete.
        copyIds.removeAll(confIds);
        if (CollectionUtils.isNotEmpty(copyIds)) {
            graphBehaviorMapper.batchDel(graph.getBizId(), graph.getId(), copyIds);
        }

        // This changes the caller's set: {2,4} minus stored [1,2,3] leaves {4}, which addBehaviors
        // then inserts.
        confIds.removeAll(existIds);
        if (CollectionUtils.isNotEmpty(confIds)) {
            addBehaviors(graph, confIds);
        }
    }

    @Override
    public void delBehaviors(Long graphId, Long bizId) {
        Preconditions.checkArgument(bizId != null, "bizId is null!");
        Preconditions.checkArgument(graphId != null, "graphId is null!");
        GraphBehavior record = new GraphBehavior();
        record.setGraphId(graphId);
        record.setBizId(bizId);
        graphBehaviorMapper.delete(record);
    }
}
