/*
 * Integration tests that call the scheduled jobs directly: timeouts moving activities on, rollback
 * of a failing timeout, backup of finished activities, expiry, and the SVG drawn for an activity.
 * Each test adds a graph for business 300, calls process for object u1 or u2, and then checks the
 * activity, activity_back and op_record tables through JDBC.
 */
package com.syrizo.activity.sal;

import static com.syrizo.activity.enums.SysBehavior.TIME_OUT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.activity.dto.Condition;
import com.syrizo.activity.dto.Expression.ActExpOpType;
import com.syrizo.activity.dto.Graph;
import com.syrizo.activity.dto.Node;
import com.syrizo.activity.enums.ActivityStatus;
import com.syrizo.activity.enums.Relation;
import com.syrizo.activity.sal.dto.req.GraphModReq;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Timeouts, cleanup of finished activities, expiry and an activity's SVG.
 */
class ActivityTasksTest extends SpringTestBase {

    /**
     * Sets up confs before every test; the timeout conf is needed by the graphs here that use
     * TIME_OUT.
     */
    @BeforeEach
    void confs() {
        standardConfs();
        timeoutConf();
    }

    /**
     * queryForObject expects exactly one row, so it throws if the object has no activity or more
     * than one.
     */
    private Long activityOf(String objectId) {
        return jdbc.queryForObject("SELECT id FROM activity WHERE object_id = ?", Long.class, objectId);
    }

    /**
     * Throws in the same way when the activity has no copy in activity_back.
     */
    private int backStatus(Long activityId) {
        return jdbc.queryForObject("SELECT act_status FROM activity_back WHERE id = ?", Integer.class, activityId);
    }

    @Test
    void timeoutReachesTheNextNode() throws InterruptedException {
        // The first task run below comes before the threshold 2 is reached, and the second comes
        // after a 3000 ms sleep.
        graphDefineService.addGraph(req(300, twoNodes(cond(TIME_OUT.getId(), exp(TIME_OUT.getField(), ActExpOpType.ge, "2")))));
        process(300, 10, "u1", "userId", "u1");
        Long activityId = activityOf("u1");
        // Entering a node with an outgoing timeout edge must set time_trigger and time_out.
        assertEquals(1, count("activity", "id = ? AND time_trigger = 1 AND time_out IS NOT NULL", activityId));
        behaviorProcess.processTimeOutBehavior();
        // The single op_record comes from the first node; the early task run must add none.
        assertEquals(1, count("op_record", "1 = 1"));

        Thread.sleep(3000);
        behaviorProcess.processTimeOutBehavior();
        // The timeout op at node 2 (op conf 22) records 10, the conf passed to process above, as
        // its behavior_conf_id.
        Map<String, Object> op22 = jdbc.queryForMap("SELECT * FROM op_record WHERE conf_id = 22");
        assertEquals(10, op22.get("behavior_conf_id"));
        // Only after the op message for that record is handled must the activity reach act_status
        // 2.
        opMessage(((Number) op22.get("id")).longValue());
        assertEquals(1, count("activity", "id = ? AND act_status = 2", activityId));
    }

    @Test
    void timeoutTriggerWaitsWithTheOtherTriggers() {
        // Three start conditions joined by and: confs 10 and 12, plus a timeout at ge 0 that is
        // due as soon as it is armed.
        Graph graph = graph(new Condition[]{cond(10), cond(12), cond(TIME_OUT.getId(), exp(TIME_OUT.getField(), ActExpOpType.ge, "0"))},
                new Node[]{node(1, 21), node(2, 22)}, edge(1, 2, cond(11)));
        graph.setConditionRelation(Relation.and.getType());
        graphDefineService.addGraph(req(300, graph));
        process(300, 10, "u1", "userId", "u1");
        process(300, 12, "u1", "userId", "u1");
        Long activityId = activityOf("u1");
        assertEquals(1, count("activity", "id = ? AND time_trigger = 1 AND time_out IS NOT NULL", activityId));
        // Behaviors 10 and 12 meet only two of the three conditions, so no op has run yet.
        assertEquals(0, count("op_record", "1 = 1"));
        behaviorProcess.processTimeOutBehavior();
        // no behavior before the timeout reached a node, so the timeout itself triggers the op
        assertEquals(TIME_OUT.getId(), jdbc.queryForObject("SELECT behavior_conf_id FROM op_record WHERE node_id = 1", Integer.class));
        // After node 1 is reached, the activity waits only on conf 11 from the edge to node 2,
        // stored with a comma at each end.
        assertEquals(",11,", jdbc.queryForObject("SELECT trigger_behaviors FROM activity WHERE id = ?", String.class, activityId));
    }

    @Test
    void timeoutAdvancesTheActivityAsItIsOnceLocked() throws Exception {
        // A timeout at ge 0 is due as soon as its node is entered.
        Condition timeout = cond(TIME_OUT.getId(), exp(TIME_OUT.getField(), ActExpOpType.ge, "0"));
        graphDefineService.addGraph(req(300, graph(new Condition[]{cond(10)},
                new Node[]{node(1, 21), node(2, 22), node(3, 21), node(4, 22)},
                edge(1, 2, timeout), edge(1, 3, cond(12)), edge(3, 4, timeout))));
        process(300, 10, "u1", "userId", "u1");
        // while the task waits for the activity, a behavior moves it on to node 3
        heldElsewhere(activityOf("u1").toString(), behaviorProcess::processTimeOutBehavior,
                () -> process(300, 12, "u1", "userId", "u1"));
        // The task saw the activity waiting at node 1, but once it holds the lock it acts on node
        // 3, so the timeout from 1 to 2 never runs and the one from 3 to 4 does.
        assertEquals(0, count("op_record", "node_id = 2"));
        assertEquals(1, count("op_record", "node_id = 4"));
    }

    @Test
    void aFailingTimeoutRollsBack() {
        // The second timeout compares against "soon", which is not a number, so it fails inside
        // the same run after the first timeout has already moved the activity to node 2.
        graphDefineService.addGraph(req(300, graph(new Condition[]{cond(10)},
                new Node[]{node(1, 21), node(2, 22), node(3, 21)},
                edge(1, 2, cond(TIME_OUT.getId(), exp(TIME_OUT.getField(), ActExpOpType.ge, "0"))),
                edge(2, 3, cond(TIME_OUT.getId(), exp(TIME_OUT.getField(), ActExpOpType.ge, "soon"))))));
        process(300, 10, "u1", "userId", "u1");
        // The NumberFormatException propagates out of the task instead of being swallowed.
        assertThrows(NumberFormatException.class, behaviorProcess::processTimeOutBehavior);
        // Nothing from the failed run is kept: there is no op for node 2 and no behavior_record
        // row with conf_id 1.
        assertEquals(0, count("op_record", "node_id = 2"));
        assertEquals(0, count("behavior_record", "conf_id = 1"));
    }

    @Test
    void backupRemovesOnlyFinishedActivities() {
        // u1 sends 10 and then 11 and finishes; u2 sends only 10 and stays running.
        graphDefineService.addGraph(req(300, twoNodes(cond(11))));
        process(300, 10, "u1", "userId", "u1");
        process(300, 11, "u1", "userId", "u1");
        process(300, 10, "u2", "userId", "u2");
        Long finished = activityOf("u1");
        Long running = activityOf("u2");
        // Both activities get copies in activity_back with their current status, but only the
        // finished one leaves the activity table.
        activityService.backupActivity();
        assertEquals(0, count("activity", "id = ?", finished));
        assertEquals(ActivityStatus.finished.getStatus(), backStatus(finished));
        assertEquals(1, count("activity", "id = ?", running));
        assertEquals(ActivityStatus.processing.getStatus(), backStatus(running));
    }

    @Test
    void expiredActivitiesAreRemoved() throws InterruptedException {
        GraphModReq req = req(300, twoNodes(cond(11)));
        // An activity period of 1 is passed by the 2000 ms sleep, so the first expiry run comes
        // too early to remove the activity.
        req.setActivityPeriodTime(1L);
        graphDefineService.addGraph(req);
        process(300, 10, "u1", "userId", "u1");
        Long activityId = activityOf("u1");
        activityService.activitiesExpired();
        assertEquals(1, count("activity", "id = ?", activityId));
        Thread.sleep(2000);
        activityService.activitiesExpired();
        assertEquals(0, count("activity", "id = ?", activityId));
        assertEquals(ActivityStatus.expired.getStatus(), backStatus(activityId));
    }

    @Test
    void activitySvgFillsTheReachedNode() {
        graphDefineService.addGraph(req(300, twoNodes(cond(11))));
        process(300, 10, "u1", "userId", "u1");
        // The first node's text is drawn red and the second node's black, each with its own fill.
        // Layout numbers such as y 225 and 375 are compared exactly.
        String svg = activityService.getGraphSvg(activityOf("u1"));
        assertTrue(svg.contains("style=\"fill:#FFE4E1;stroke:black;\nstroke-width:1;opacity:0.5\"/><text x =\"50\" y=\"225\" fill=\"red\">conf21"), svg);
        assertTrue(svg.contains("style=\"fill:#FFF68F;stroke:black;\nstroke-width:1;opacity:0.5\"/><text x =\"50\" y=\"375\" fill=\"black\">conf22"), svg);
        // An id with no activity gives an empty string instead of an error.
        assertEquals("", activityService.getGraphSvg(-1L));
    }
}
