/*
 * Saves one behavior match with its bizId, record, config, object, graph, activity and from/to
 * ids, and lists the matches stored for an activity.
 */
package com.syrizo.activity.sal.service;

import com.syrizo.activity.dal.entity.BehaviorMatch;

import java.util.List;

public interface BehaviorMatchService {
    void addBahaviorMatch(Long bizId, Long recordId, Integer confId, String objectId, Long graphId, Long activityId, int fromId, int toId);

    List<BehaviorMatch> matchRecord(Long activityId);
}
