package com.syrizo.activity.sal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syrizo.activity.dal.entity.BehaviorRecord;
import com.syrizo.activity.dto.Behavior;
import com.syrizo.activity.dto.Condition;
import com.syrizo.activity.dto.Graph;
import com.syrizo.activity.dto.Node;
import com.syrizo.activity.enums.Relation;
import com.syrizo.activity.sal.dto.BehaviorMatchResult;
import com.syrizo.activity.sal.utils.GraphUtils;
import com.syrizo.activity.sal.utils.MatchUtils;

import org.junit.jupiter.api.Test;

/**
 * The matching rules under behavior and timeout processing, without the context.
 */
class GraphUtilsTest {

    private static Behavior behavior(int confId, String... context) {
        Behavior behavior = new Behavior();
        behavior.setConfId(confId);
        behavior.setContext(SpringTestBase.map(context));
        return behavior;
    }

    @Test
    void andTriggersAndEdgeConditionsAreUsedUpOneByOne() {
        Graph graph = SpringTestBase.graph(new Condition[]{SpringTestBase.cond(10), SpringTestBase.cond(12)},
                new Node[]{SpringTestBase.node(1, 21), SpringTestBase.node(2, 22)},
                SpringTestBase.edge(1, 2, SpringTestBase.cond(11), SpringTestBase.cond(13)));
        graph.setConditionRelation(Relation.and.getType());
        BehaviorMatchResult waiting = GraphUtils.match(graph, behavior(10));
        assertEquals(1, waiting.getToId());
        assertNull(waiting.getNode());
        assertEquals(1, GraphUtils.match(graph, behavior(12)).getNode().getId());

        graph.setNearestNodeId(1);
        assertNull(GraphUtils.match(graph, behavior(12)));
        assertNull(GraphUtils.match(graph, behavior(11)).getNode());
        BehaviorMatchResult reached = GraphUtils.match(graph, behavior(13));
        assertEquals(1, reached.getFromId());
        assertEquals(2, reached.getNode().getId());
    }

    @Test
    void aBehaviorNoTriggerAcceptsReachesNoStartNode() {
        Graph graph = SpringTestBase.twoNodes(SpringTestBase.cond(11));
        BehaviorMatchResult result = GraphUtils.match(graph, behavior(12));
        assertNull(result.getNode());
        assertEquals(1, graph.getTriggers().size());
    }

    @Test
    void contextFieldsWithoutExpressionMustAgree() {
        Condition condition = SpringTestBase.cond(11);
        assertEquals(true, MatchUtils.match(SpringTestBase.map("userId", "u1"), condition, behavior(11, "userId", "u1")));
        assertEquals(false, MatchUtils.match(SpringTestBase.map("userId", "u1"), condition, behavior(11, "userId", "u2")));
        assertEquals(true, MatchUtils.match(SpringTestBase.map("channel", "app"), condition, behavior(11, "userId", "u2")));
        assertEquals(false, MatchUtils.match(null, condition, behavior(12, "userId", "u1")));
        BehaviorRecord record = new BehaviorRecord();
        record.setConfId(11);
        record.setBehaviorContext("{\"userId\":\"u2\"}");
        assertEquals(false, MatchUtils.match(SpringTestBase.map("userId", "u1"), condition, record));
        assertEquals(true, MatchUtils.match(SpringTestBase.map("userId", "u2"), condition, record));
    }
}
