/*
 * Smoke test of the Spring context. It checks that the listed service, Kafka, lock and task beans
 * exist, that the services injected by SpringTestBase are set, that every table in TABLES starts
 * empty, and that exactly three scheduled tasks come from ActivityTasks.
 */
package com.syrizo.activity.sal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.syrizo.activity.component.DistributedLock;
import com.syrizo.activity.sal.service.BehaviorMatchService;
import com.syrizo.activity.sal.service.BehaviorRecordService;
import com.syrizo.activity.sal.service.GraphBehaviorService;
import com.syrizo.activity.sal.task.ActivityTasks;
import com.syrizo.activity.service.KafkaMessageProducer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.config.ScheduledTaskHolder;

class ApplicationContextTest extends SpringTestBase {

    @Autowired
    ApplicationContext context;
    @Autowired
    ScheduledTaskHolder scheduled;

    @Test
    void startsWithEveryServiceTheNineTablesAndTheThreeTasks() {
        // getBean by type throws when no bean of that type exists, so each lookup fails the test
        // if the bean is missing.
        for (Class<?> type : new Class<?>[]{GraphBehaviorService.class, BehaviorMatchService.class, BehaviorRecordService.class,
                KafkaMessageProducer.class, DistributedLock.class, ActivityTasks.class}) {
            assertNotNull(context.getBean(type));
        }
        assertNotNull(confService);
        assertNotNull(graphDefineService);
        assertNotNull(behaviorProcess);
        assertNotNull(activityService);
        assertNotNull(opRecordService);
        for (String table : TABLES) {
            assertEquals(0, count(table, "1 = 1"));
        }
        // ScheduledTaskHolder lists every registered scheduled task. The filter keeps those whose
        // description starts with the ActivityTasks class name, which are its three @Scheduled
        // methods.
        assertEquals(3, scheduled.getScheduledTasks().stream()
                .filter(task -> task.getTask().toString().startsWith(ActivityTasks.class.getName())).count());
    }
}
