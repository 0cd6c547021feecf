package com.syrizo.activity.sal;

import static com.syrizo.activity.enums.SysBehavior.TIME_OUT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.syrizo.activity.dal.entity.BehaviorRecord;
import com.syrizo.activity.dto.Behavior;
import com.syrizo.activity.dto.Condition;
import com.syrizo.activity.dto.Expression.ActExpOpType;
import com.syrizo.activity.dto.Graph;
import com.syrizo.activity.dto.Node;
import com.syrizo.activity.enums.ActivityMode;
import com.syrizo.activity.enums.ModuleEnum;
import com.syrizo.activity.enums.OpStatus;
import com.syrizo.activity.enums.Relation;
import com.syrizo.activity.enums.RepeatableEnum;
import com.syrizo.activity.sal.dto.GraphInstanceInfo;
import com.syrizo.activity.sal.dto.req.GraphModReq;
import com.syrizo.activity.sal.service.BehaviorRecordService;
import com.syrizo.activity.service.KafkaMessageProducer;
import com.syrizo.activity.service.KafkaSendCallback;
import com.syrizo.common.utils.DateUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Behaviors start and advance activities, ops are recorded and sent, and instances and behavior
 * records are read back.
 */
class BehaviorProcessTest extends SpringTestBase {

    @Autowired
    BehaviorRecordService behaviorRecordService;
    @Autowired
    KafkaMessageProducer kafkaMessageProducer;

    @BeforeEach
    void confs() {
        standardConfs();
    }

    private Long g1(long bizId) {
        return graphDefineService.addGraph(req(bizId, twoNodes(cond(11, exp("amount", ActExpOpType.ge, "100")))));
    }

    private Map<String, Object> opRecord(int opConfId) {
        return jdbc.queryForMap("SELECT * FROM op_record WHERE conf_id = ?", opConfId);
    }

    private int activities(String objectId) {
        return count("activity", "object_id = ?", objectId);
    }

    @Test
    void behaviorsStartAndAdvanceAnActivity() {
        Long g1 = g1(100);
        process(100, 10, "u1", "userId", "u1");
        Long activityId = jdbc.queryForObject("SELECT id FROM activity WHERE object_id = 'u1'", Long.class);
        Map<String, Object> op21 = opRecord(21);
        assertEquals(OpStatus.waiting.getStatus(), ((Number) op21.get("op_status")).intValue());
        assertEquals(10, op21.get("behavior_conf_id"));
        assertEquals(Integer.parseInt(DateUtil.getDayStr(new Date())), op21.get("op_day"));
        JSONObject message = opMessage(((Number) op21.get("id")).longValue());
        assertEquals("100-" + activityId + "-1", message.getJSONObject("header").getString("seq"));
        assertEquals(21, message.getJSONObject("body").getIntValue("opConfId"));
        assertEquals("u1", message.getJSONObject("body").getJSONObject("context").getString("userId"));

        GraphInstanceInfo info = activityService.hasInstance(Lists.newArrayList(g1), "u1").get(0);
        assertTrue(info.isHavingInstance() && info.isHavingActiveInstance());
        assertFalse(activityService.hasInstance(Lists.newArrayList(g1), "u2").get(0).isHavingInstance());

        process(100, 11, "u1", "userId", "u1", "amount", "50");
        process(100, 11, "u2", "userId", "u2", "amount", "500");
        assertEquals(1, count("op_record", "1 = 1"));
        process(100, 11, "u1", "userId", "u1", "amount", "150");
        opMessage(((Number) opRecord(22).get("id")).longValue());
        assertEquals(1, count("activity", "id = ? AND act_status = 2", activityId));
        assertEquals(2, count("behavior_match", "activity_id = ?", activityId));

        process(100, 10, "u1", "userId", "u1");
        assertEquals(1, activities("u1"));

        List<Long> recordIds = jdbc.queryForList("SELECT id FROM behavior_record ORDER BY id", Long.class);
        assertEquals(3, recordIds.size());
        Map<Long, BehaviorRecord> records = behaviorRecordService.queryRecordMap(recordIds);
        assertEquals(recordIds.size(), records.size());
        assertEquals("{\"userId\":\"u1\"}", records.get(recordIds.get(0)).getBehaviorContext());
    }

    @Test
    void behaviorWaitsForTheActivityLockAndAdvancesTheLatestRow() throws Exception {
        timeoutConf();
        graphDefineService.addGraph(req(600, graph(new Condition[]{cond(10)},
                new Node[]{node(1, 21), node(2, 22), node(3, 21), node(4, 22)},
                edge(1, 2, cond(11)), edge(1, 3, cond(TIME_OUT.getId(), exp(TIME_OUT.getField(), ActExpOpType.ge, "0"))),
                edge(3, 4, cond(11)))));
        process(600, 10, "u1", "userId", "u1");
        // the timeout task's lock on the activity holds the behavior back until it has moved on
        heldElsewhere(jdbc.queryForObject("SELECT id FROM activity WHERE object_id = 'u1'", String.class),
                () -> process(600, 11, "u1", "userId", "u1"), behaviorProcess::processTimeOutBehavior);
        assertEquals(0, count("op_record", "node_id = 2"));
        assertEquals(1, count("op_record", "node_id = 4"));
    }

    @Test
    void andRelationWaitsForEveryTrigger() {
        Graph graph = graph(new Condition[]{cond(10), cond(12)}, new Node[]{node(1, 21), node(2, 22)}, edge(1, 2, cond(11)));
        graph.setConditionRelation(Relation.and.getType());
        graphDefineService.addGraph(req(200, graph));
        process(200, 10, "u3", "userId", "u3");
        assertEquals(1, activities("u3"));
        assertEquals(0, count("op_record", "1 = 1"));
        process(200, 12, "u3", "userId", "u3");
        assertEquals(1, activities("u3"));
        opMessage(((Number) opRecord(21).get("id")).longValue());
    }

    @Test
    void onlyTheHighestPriorityGraphsStart() {
        g1(300);
        GraphModReq high = req(300, twoNodes(cond(11)));
        high.setPriority(2);
        Long highId = graphDefineService.addGraph(high);
        process(300, 10, "u1", "userId", "u1");
        assertEquals(1, activities("u1"));
        assertEquals(1, count("activity", "graph_id = ?", highId));
    }

    @Test
    void repeatableAndModeDecideNewInstances() {
        GraphModReq multi = req(400, twoNodes(cond(11)));
        multi.setRepeatable(RepeatableEnum.repeatable.getType());
        multi.setActivityMode(ActivityMode.MULTI.getValue());
        Long multiId = graphDefineService.addGraph(multi);
        GraphModReq single = req(400, twoNodes(cond(12)));
        single.setRepeatable(RepeatableEnum.repeatable.getType());
        Long singleId = graphDefineService.addGraph(single);
        process(400, 10, "u1", "userId", "u1");
        process(400, 10, "u1", "userId", "u1");
        assertEquals(2, count("activity", "graph_id = ?", multiId));
        assertEquals(1, count("activity", "graph_id = ?", singleId));
    }

    @Test
    void graphContextMustAgreeWithTheBehavior() {
        Graph graph = twoNodes(cond(11));
        graph.setContext(map("channel", "app"));
        graphDefineService.addGraph(req(500, graph));
        process(500, 10, "u1", "userId", "u1", "channel", "app");
        process(500, 10, "u2", "userId", "u2", "channel", "web");
        assertEquals(1, activities("u1"));
        assertEquals(0, activities("u2"));
    }

    @Test
    void behaviorWithoutBizIdIsRefused() {
        Behavior behavior = new Behavior();
        behavior.setConfId(10);
        behavior.setObjectId("u1");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> behaviorProcess.process(behavior));
        assertEquals("bizId is null!", e.getMessage());
    }

    @Test
    void producerCallbackSeesTheSendResult() throws InterruptedException {
        CountDownLatch sent = new CountDownLatch(1);
        kafkaMessageProducer.send(null, ModuleEnum.op, "callback-test", "op", "{}", new KafkaSendCallback() {
            @Override
            public void onSuccess() {
                sent.countDown();
            }

            @Override
            public void onFail() {
            }
        }, getClass().getName(), false);
        assertTrue(sent.await(15, TimeUnit.SECONDS));
    }
}
