/*
 * Maintains the behavior config ids attached to an activity graph: adding them for a graph,
 * replacing them on update, and deleting a graph's entries scoped by graph id and business id.
 */
package com.syrizo.activity.sal.service;

import com.syrizo.activity.dal.entity.ActivityGraph;

import java.util.Set;

public interface GraphBehaviorService {
    /**
     * 添加行为配置
     * @param graph
     * @param confIds
     */
    void addBehaviors(ActivityGraph graph, Set<Integer> confIds);

    /**
     * 修改
     * @param graph
     * @param confIds
     */
    void updateBehaviors(ActivityGraph graph, Set<Integer> confIds);

    /**
     * 删除
     * @param graphId
     * @param bizId
     */
    void delBehaviors(Long graphId, Long bizId);
}
