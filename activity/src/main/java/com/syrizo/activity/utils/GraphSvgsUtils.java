/*
 * Renders an activity graph as an SVG document. It lays out nodes by computing every path through
 * the graph and turning those paths into points, with point 0 standing for a start marker ahead of
 * the start node. Nodes become rectangles labelled with their operations, edges become lines
 * labelled with their conditions, and a final line from the start marker carries the trigger
 * conditions. Operation and behavior remarks come from the two supplied maps, keyed by
 * configuration id.
 */
package com.syrizo.activity.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.syrizo.activity.dal.entity.BehaviorConf;
import com.syrizo.activity.dal.entity.OpConf;
import com.syrizo.activity.dto.Condition;
import com.syrizo.activity.dto.Edge;
import com.syrizo.activity.dto.Expression;
import com.syrizo.activity.dto.Graph;
import com.syrizo.activity.dto.Node;
import com.syrizo.activity.dto.Op;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class GraphSvgsUtils {

    public static String getGraphSvg(Graph graph, Map<Integer, OpConf> opMap, Map<Integer, BehaviorConf> bConfMap) {

        StringBuilder sb = new StringBuilder();

        List<List<Integer>> paths = Graph.caculeAllpath(graph);
        // Points are keyed by node id, plus key 0 for the start marker drawn below.
        Map<Integer, SvgUtils.Point> pointMap = SvgUtils.caculatePoint(paths);
        sb.append("<?xml version=\"1.0\" standalone=\"no\"?>\n" +
                "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \n" +
                "\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n\n" +
                "<svg width=\"100%\" height=\"100%\" version=\"1.1\"\n" +
                "xmlns=\"http://www.w3.org/2000/svg\">");
        // Declares a 12 by 12 arrowhead marker with id arrow, anchored at its centre (6,6) and
        // rotated to follow the path direction.
        sb.append("<defs>\n" +
                "\t<marker id=\"arrow\" \n" +
                "\tmarkerUnits=\"strokeWidth\" \n" +
                "\tmarkerWidth=\"12\" \n" +
                "\tmarkerHeight=\"12\"\n" +
                "\tviewBox=\"0 0 12 12\"\n" +
                "\trefX=\"6\"\n" +
                "\trefY=\"6\"\n" +
                "\torient=\"auto\">\n" +
                "\t<path d=\"M2,2 L10,6 L2,10 L6,6 L2,2\" style=\"fill: #000000;\"/>\n" +
                "</marker>\n" +
                "</defs>");
        sb.append(SvgUtils.getStartSvg(pointMap.get(0)));
        // Collectors.toMap throws if two nodes share an id, so node ids must be unique.
        Map<Integer, Node> nodeMap = graph.getNodes().stream().collect(Collectors.toMap(node -> node.getId(), Function.identity()));
        for (Node node : graph.getNodes()) {
            StringBuilder texts = new StringBuilder();
            // The label is each op's configured remark, followed by a newline and its context as
            // JSON when present, with commas between ops; ops with remarks A and B where only A
            // has context {"k":1} give A\n{"k":1},B. Every op's conf id must be in opMap, or
            // getRemark throws a NullPointerException.
            for (int i = 0; i < node.getOps().size(); i ++) {
                Op op = node.getOps().get(i);
                texts.append(opMap.get(op.getConfId()).getRemark());
                if (op.getContext() != null) {
                    texts.append("\n").append(JSONObject.toJSON(op.getContext()));
                }
                if (i < node.getOps().size() - 1) {
                    texts.append(",");
                }
            }
            // The last argument flags whether this node has an activation time.
            sb.append(SvgUtils.getRectSvg(pointMap.get(node.getId()), texts.toString(), node.getActivationTime() != null));
        }

        for (Edge edge : graph.getEdges()) {
            StringBuilder texts = new StringBuilder();
            List<Condition> conditions = Lists.newArrayList();
            // Regular conditions come before match conditions; getConditions must be non-null,
            // while match conditions may be absent.
            conditions.addAll(edge.getConditions());
            if (CollectionUtils.isNotEmpty(edge.getMatchConditions())){
                conditions.addAll(edge.getMatchConditions());
            }
            for (int i = 0; i < conditions.size(); i ++) {
                Condition condition = conditions.get(i);
                // Each condition shows its behavior remark, then a newline and every expression
                // followed by a semicolon, with commas between conditions; every behavior conf id
                // must be present in bConfMap.
                texts.append(bConfMap.get(condition.getBehaviorConfId()).getRemark());
                if (CollectionUtils.isNotEmpty(condition.getExps())) {
                    texts.append("\n");
                    for (Expression exp : condition.getExps()) {
                        texts.append(exp.toString()).append(";");
                    }
                }
                if (i < conditions.size() - 1) {
                    texts.append(",");
                }
            }
            Node fromNode = nodeMap.get(edge.getFromNodeId());
            Node toNode = nodeMap.get(edge.getToNodeId());
            // The edge is flagged only when both endpoints have an activation time; the two
            // branches differ only in that flag.
            if (fromNode.getActivationTime() != null && toNode.getActivationTime() != null) {
                sb.append(SvgUtils.getLine(pointMap.get(edge.getFromNodeId()), pointMap.get(edge.getToNodeId()), edge.getFromNodeId(), true, texts.toString()));
            } else {
                sb.append(SvgUtils.getLine(pointMap.get(edge.getFromNodeId()), pointMap.get(edge.getToNodeId()), edge.getFromNodeId(), false, texts.toString()));
            }

        }
        StringBuilder triggertexts = new StringBuilder();
        List<Condition> triggerConditions = Lists.newArrayList();
        // Unlike edges, match triggers are listed before the regular triggers here; getTriggers
        // must be non-null.
        if (CollectionUtils.isNotEmpty(graph.getMatchTriggers())) {
            triggerConditions.addAll(graph.getMatchTriggers());
        }
        triggerConditions.addAll(graph.getTriggers());
        for (int i = 0; i < triggerConditions.size(); i ++) {
            Condition condition = triggerConditions.get(i);
            triggertexts.append(bConfMap.get(condition.getBehaviorConfId()).getRemark());
            if (CollectionUtils.isNotEmpty(condition.getExps())) {
                triggertexts.append("\n");
                for (Expression exp : condition.getExps()) {
                    triggertexts.append(exp.toString()).append(";");
                }
            }
            if (i < triggerConditions.size() - 1) {
                triggertexts.append(",");
            }
        }
        Node firstNode = nodeMap.get(graph.getStartNodeId());
        // Connects start-marker point 0 to the start node, passing 0 as the source id and flagging
        // it by the start node's activation time.
        sb.append(SvgUtils.getLine(pointMap.get(0), pointMap.get(graph.getStartNodeId()), 0, firstNode.getActivationTime() != null, triggertexts.toString()));
        sb.append("</svg>");
        return sb.toString();

    }
}
