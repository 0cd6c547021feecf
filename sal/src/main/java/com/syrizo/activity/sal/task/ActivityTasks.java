/*
 * Runs three jobs on Spring's scheduler, each handing off to a service: timeout processing, backup
 * of finished activities, and expiry. All three read activity.task.delay, in milliseconds, both
 * for the first run and for the gap after each run ends.
 */
package com.syrizo.activity.sal.task;

import com.syrizo.activity.sal.biz.BehaviorProcess;
import com.syrizo.activity.sal.service.ActivityService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时任务：超时行为、清理已完成活动、活动过期
 */
@Component
public class ActivityTasks {

    @Autowired
    BehaviorProcess behaviorProcess;

    @Autowired
    ActivityService activityService;

    /**
     * fixedDelay counts from the end of the previous run, so a slow run never overlaps with its
     * own next run.
     */
    @Scheduled(fixedDelayString = "${activity.task.delay}", initialDelayString = "${activity.task.delay}")
    public void processTimeOutBehavior() {
        behaviorProcess.processTimeOutBehavior();
    }

    @Scheduled(fixedDelayString = "${activity.task.delay}", initialDelayString = "${activity.task.delay}")
    public void backupActivity() {
        activityService.backupActivity();
    }

    @Scheduled(fixedDelayString = "${activity.task.delay}", initialDelayString = "${activity.task.delay}")
    public void activitiesExpired() {
        activityService.activitiesExpired();
    }
}
