/*
 * Persists incoming behaviors and looks up stored behavior records in bulk, returning them as a
 * map with Long keys for direct lookup.
 */
package com.syrizo.activity.sal.service;

import com.syrizo.activity.dal.entity.BehaviorRecord;
import com.syrizo.activity.dto.Behavior;

import java.util.Collection;
import java.util.Map;

public interface BehaviorRecordService {
    /**
     * 保存行为
     * @param behavior
     */
    void addBehavior(Behavior behavior);
    Map<Long, BehaviorRecord> queryRecordMap(Collection<Long> recordIds);
}
