/*
 * Advances a flow graph by one incoming behavior. While no node has been reached yet, the behavior
 * is tested against the graph's start triggers; after that, it is tested against the edges leaving
 * the nearest node. Matched triggers or edge conditions are recorded on the graph and removed from
 * its pending lists, so repeated calls use up conditions one behavior at a time. The result names
 * the target id and carries its node only once that target is fully reached.
 */
package com.syrizo.activity.sal.utils;

import com.google.common.collect.Lists;
import com.syrizo.activity.dto.Behavior;
import com.syrizo.activity.dto.Condition;
import com.syrizo.activity.dto.Edge;
import com.syrizo.activity.dto.Graph;
import com.syrizo.activity.dto.Node;
import com.syrizo.activity.enums.Relation;
import com.syrizo.activity.sal.dto.BehaviorMatchResult;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class GraphUtils {

    /**
     * Returns null only when a node has been reached and no outgoing edge accepts the behavior;
     * the start branch always returns a result.
     */
    public static BehaviorMatchResult match(Graph graph, Behavior behavior) {
        BehaviorMatchResult behaviorResult = new BehaviorMatchResult();
        if (graph.getNearestNodeId() == null) { //处于起始节点
            // The break means only the first trigger that accepts the behavior is recorded. A null
            // context is passed, so matching rests on the conf id and the expressions alone.
            boolean matched = false;
            for (Condition condition : graph.getTriggers()) { //找到匹配的条件
                if (!MatchUtils.match(null, condition, behavior)) {
                    continue;
                }
                matched = true;
                if (graph.getMatchBehaviors() == null) {
                    graph.setMatchBehaviors(Lists.newArrayList());
                    graph.setMatchTriggers(Lists.newArrayList());
                }
                graph.getMatchBehaviors().add(behavior);
                graph.getMatchTriggers().add(condition);
                break;
            }

            graph.getTriggers().removeAll(CollectionUtils.emptyIfNull(graph.getMatchTriggers()));
            // 触发字符串可全满足到达下一节点，也可多个都匹配
            behaviorResult.setToId(graph.getStartNodeId());
            // Under the or relation the start node is attached once a trigger accepts the behavior.
            // Otherwise it is attached only once every trigger has been removed, and until then
            // the result has only toId.
            if (graph.getConditionRelation() == Relation.or.getType() && matched) {
                behaviorResult.setNode(graph.getNode(graph.getStartNodeId()));
                return behaviorResult;
            } else if (CollectionUtils.isEmpty(graph.getTriggers())) { //trigger全部满足
                behaviorResult.setNode(graph.getNode(graph.getStartNodeId()));
                return behaviorResult;
            } else {
                behaviorResult.setToId(graph.getStartNodeId());
                return behaviorResult;
            }
        } else {
            // Collectors.toMap throws IllegalStateException if two nodes share an id.
            Map<Integer, Node> nodeMap = graph.getNodes().stream().collect(Collectors.toMap(Node::getId, Function.identity()));
            List<Edge> edgeList = graph.filterEdges(graph.getNearestNodeId());
            if (CollectionUtils.isNotEmpty(edgeList)) {
                // Edges are tried in the order filterEdges returns them, and the first edge with
                // an accepting condition wins. Each behavior uses up at most one condition.
                for (Edge edge : edgeList) {
                    boolean flag = false;
                    for (Condition condition : edge.getConditions()) {
                        if (!MatchUtils.match(null, condition, behavior)) {
                            continue;
                        }
                        if (edge.getMatchBehaviors() == null) {
                            edge.setMatchBehaviors(Lists.newArrayList());
                            edge.setMatchConditions(Lists.newArrayList());
                        }
                        edge.getMatchBehaviors().add(behavior);
                        edge.getMatchConditions().add(condition);
                        flag = true;
                        break;
                    }

                    if (flag) {
                        edge.getConditions().removeAll(edge.getMatchConditions());
                        // While the edge still has conditions left, the result names the target
                        // without its node. For example, an edge with two conditions needs two
                        // matching behaviors before the node is attached.
                        if (CollectionUtils.isNotEmpty(edge.getConditions())) {
                            behaviorResult.setToId(edge.getToNodeId());
                        } else {
                            behaviorResult.setToId(edge.getToNodeId());
                            behaviorResult.setNode(nodeMap.get(edge.getToNodeId()));
                        }
                        behaviorResult.setFromId(edge.getFromNodeId());
                        return behaviorResult;
                    }
                }
            }
        }

        return null;
    }
}
