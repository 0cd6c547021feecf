/*
 * Contract for activity instances: matching incoming behaviors against live instances, reporting
 * which graphs have instances for an object, creating, reading and updating instances, the cleanup
 * of finished and expired ones, and SVG rendering. ActivityServiceImpl implements it and keeps
 * each activity mirrored in a backup table.
 */
package com.syrizo.activity.sal.service;

import com.syrizo.activity.dal.entity.Activity;
import com.syrizo.activity.dto.Behavior;
import com.syrizo.activity.sal.dto.GraphInstanceInfo;

import java.util.Collection;
import java.util.List;

public interface ActivityService {
    List<Activity> matchBehavior(Behavior behavior);
    List<GraphInstanceInfo> hasInstance(Collection<Long> graphIds, String objectId);
    long addActivity(Activity activity);
    Activity getActivity(Long activityId);
    boolean matchActivity(Activity activity, Behavior behavior);
    void updateActivity(Activity activity);

    /**
     * 查询有超时事件未触发的行为活动
     */
    List<Activity> queryListWithTimeoutbehavior();

    /**
     * 清理已经完成的活动
     */
    void backupActivity();

    /**
     * 活动超时处理
     */
    void activitiesExpired();

    /**
     * 查询图流转信息
     * @param id
     * @return
     */
    String getGraphSvg(Long id);
}
