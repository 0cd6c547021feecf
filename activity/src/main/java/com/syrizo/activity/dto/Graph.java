/*
 * Holds an activity's flow as a directed graph: Node objects joined by Edge objects, plus the
 * trigger conditions that start it. validateGraph should run first. It replaces null edges with an
 * empty list and rejects empty, duplicate-id, isolated-node and cyclic graphs, and as a side
 * effect it writes each node's outgoing-edge count. The instance methods then scan the edges list
 * by fromNodeId to find outgoing edges, their conditions or the first unconditional successor,
 * while caculeAllpath and the filter methods derive path prefixes and configuration-id sets from
 * the same lists.
 */
package com.syrizo.activity.dto;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 传过来的图对象
 **/
@Data
public class Graph implements Serializable {

    private static final long serialVersionUID = -3183776917590658512L;

    /**
     * 开始节点id
     */
    private int startNodeId;
    /**
     * 条件关系
     */
    private int conditionRelation;
    /**
     * 扩展信息
     */
    private Map<String, String> context;
    /**
     * 开始进入条件
     */
    private List<Condition> triggers;
    /**
     * 跨周期时，缓存命中的trigger
     */
    private List<Condition> matchTriggers;
    /**
     * 跨周期时，缓存命中的behavior
     */
    private List<Behavior> matchBehaviors;
    /**
     * 节点
     */
    private List<Node> nodes;
    /**
     * 边
     */
    private List<Edge> edges;

    /**
     * 最近的节点id
     */
    private Integer nearestNodeId;

    /**
     * 验证graph正确性
     * @param graph 图
     */
    public static void validateGraph (Graph graph){
        if(CollectionUtils.isEmpty(graph.getNodes())){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"图中无节点");
        }
        // A single node needs no edges, but two or more nodes with no edges at all are refused
        // here, before the isolated-node check runs.
        if (CollectionUtils.isEmpty(graph.getEdges())  && graph.getNodes().size() > 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"图中无边");
        }
        // Turning null into an empty list lets the stream below and the instance methods iterate
        // edges without a null check.
        if (graph.getEdges() == null){
            graph.setEdges(Lists.newArrayList());
        }

        if (CollectionUtils.isEmpty(graph.getTriggers())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"无触发条件");
        }
        // A duplicate node id keeps the first node, so the map comes out smaller than the list and
        // the size check below reports it.
        Map<Integer, Node> nodeMap = graph.getNodes().stream().collect(Collectors.toMap(Node::getId, Function.identity(), (a, b) -> a));
        // Groups target ids by source id and keeps edge order; e.g. edges 1->2, 1->3, 2->3 give
        // {1:[2,3], 2:[3]}.
        Map<Integer, List<Integer>> edgeMap = graph.getEdges().stream().collect(Collectors.groupingBy(Edge::getFromNodeId,Collectors.mapping(Edge::getToNodeId, Collectors.toList())));
        //1.判断是否有开始节点
        Node startNode = nodeMap.get(graph.getStartNodeId());
        if (startNode == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"无开始节点");
        }
        // Runs after the start-node lookup, so a graph with both a missing start id and repeated
        // ids reports the missing start.
        if(nodeMap.size() < graph.getNodes().size()){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"节点id重复");
        }
        //2.验证是否有独立节点
        if (checkIsolated(graph, edgeMap)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"图中有孤立节点");
        }
        //3.验证是否有环,深度优先
        if (checkCycle(graph, nodeMap, edgeMap)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"图中有环");
        }
    }

    /**
     * Returns true when some node other than the start node has no outgoing edge and appears in no
     * target list; the start node may stand alone, so a one-node graph passes.
     */
    private static boolean checkIsolated(Graph actGraph, Map<Integer, List<Integer>> edgeMap) {
        for (Node node : actGraph.getNodes()) {
            if (node.getId() == actGraph.getStartNodeId()) {
                continue;
            }
            // Isolated means no edge leaves the node and none reaches it.
            List<Integer> toNodeList = edgeMap.get(node.getId());
            if (CollectionUtils.isEmpty(toNodeList) && edgeMap.values().stream().noneMatch(ids -> ids.contains(node.getId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks depth-first from every node, not just the start node, so cycles unreachable from the
     * start are found too; it stops at the first hit.
     */
    private static boolean checkCycle(Graph actGraph, Map<Integer, Node> nodeMap, Map<Integer, List<Integer>> edgeMap) {
        boolean result = false;
        for (Node node : actGraph.getNodes()) {
            if (deepCheck(nodeMap, edgeMap, Lists.newArrayList(), node)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 深度优先向下，每次记录下面的路径，如果当前路径节点和下一步节点重合则认为有环
     * @param nodeMap map结构
     * @param edgeMap 边
     * @param deepList 深度优先记录
     * @param node 节点
     * @return boolean
     */
    private static boolean deepCheck(Map<Integer, Node> nodeMap, Map<Integer, List<Integer>> edgeMap, List<Integer> deepList, Node node) {
        boolean result = false;
        List<Integer> toNodeList = edgeMap.get(node.getId());
        if (CollectionUtils.isNotEmpty(toNodeList)) {
            // After validateGraph passes, every node's edgNum holds its outgoing edge count,
            // because each node is walked from and both branches set it.
            node.setEdgNum(toNodeList.size());
            for (Integer nodeId : toNodeList) {
                // The path leaves out the node the walk began from, so a loop back to it is caught
                // one step later: from 1 with 1->2->1, the path grows [2], then [2,1], then 2 is
                // found in it.
                if (deepList.contains(nodeId)) {
                    return true;
                }
                // A target id that is not in nodeMap is refused.
                Node toNode = nodeMap.get(nodeId);
                if (toNode == null) {
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "边的目标节点不存在");
                }
                // Each branch gets its own copy, so sibling targets never see each other's path
                // entries.
                List<Integer> copyDeepList = Lists.newArrayList(deepList);
                copyDeepList.add(nodeId);
                if (deepCheck(nodeMap, edgeMap, copyDeepList, toNode)) {
                    result = true;
                    break;
                }
            }
        } else {
            node.setEdgNum(0);
        }
        return result;
    }

    /**
     * 判断是否有下一个节点
     *
     * @param currentNodeId 当前节点
     * @return boolean
     */
    public boolean hasNextNode(int currentNodeId) {
        // Null or empty edges give false; otherwise the result is true on the first edge that
        // leaves currentNodeId.
        if (CollectionUtils.isNotEmpty(this.edges)) {
            for (Edge edge : this.edges) {
                if (edge.getFromNodeId() == currentNodeId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取当前结点所有出去的边
     * @param fromNodeId 入口节点
     * @return 边
     */
    public List<Edge> filterEdges(int fromNodeId) {
        // Keeps list order and needs edges to be non-null, as validateGraph leaves it.
        return this.edges.stream().filter(edge -> edge.getFromNodeId() == fromNodeId).collect(Collectors.toList());
    }

    /**
     * 获取当前节点下所有的trigger
     * @param fromNodeId 节点
     * @return List
     */
    public List<Condition> filterConditions(int fromNodeId) {
        List<Condition> conditions = Lists.newArrayList();
        for (Edge edge : this.edges) {
            if (edge.getFromNodeId() == fromNodeId) {
                // Unlike getNextNoConditionNode, this passes each edge's conditions straight to
                // addAll, so matching edges are expected to carry a non-null list.
                conditions.addAll(edge.getConditions());
            }
        }
        return conditions;
    }

    /**
     * 获取下一个无条件的节点
     *
     * @param currentNodeId 当前节点
     * @return Node
     */
    public Node getNextNoConditionNode(int currentNodeId) {
        for (Edge edge : this.edges) {
            // Picks the first edge in list order that leaves the node and has null or empty
            // conditions; the result is null when no such edge exists or when its target id
            // matches no node.
            if (edge.getFromNodeId() == currentNodeId && CollectionUtils.isEmpty(edge.getConditions())) {
                return this.getNode(edge.getToNodeId());
            }
        }
        return null;
    }

    public Node getNode(int nodeId){
        for (Node node : this.nodes) {
            if (nodeId == node.getId()) {
                return node;
            }
        }
        return null;
    }

    /**
     * 求从开始节点出发的所有路径
     *
     * @param actGraph 图分支
     * @return 链表
     */
    public static List<List<Integer>> caculeAllpath(Graph actGraph) {
        // Expects an acyclic graph with non-null edges, as validateGraph checks; with a cycle,
        // getPath would recurse without end.
        Map<Integer, List<Integer>> edgeMap = actGraph.getEdges().stream().collect(Collectors.groupingBy(Edge::getFromNodeId, Collectors.mapping(Edge::getToNodeId, Collectors.toList())));
        List<List<Integer>> result = Lists.newArrayList();
        List<Integer> list = Lists.newArrayList();
        // Every path prefix from the start node is listed in depth-first order, with the start
        // node alone included: edges 1->2, 1->3, 2->4 from 1 give [1], [1,2], [1,2,4], [1,3].
        list.add(actGraph.getStartNodeId());
        result.add(list);
        getPath(edgeMap, list, actGraph.getStartNodeId(), result);
        return result;
    }

    private static void getPath(Map<Integer, List<Integer>> map, List<Integer> fatherPath, Integer fatherId, List<List<Integer>> result) {
        List<Integer> ids = map.get(fatherId);
        if (CollectionUtils.isNotEmpty(ids)) {
            for (Integer nodeId : ids) {
                List<Integer> tmpList = Lists.newArrayList(fatherPath);
                tmpList.add(nodeId);
                result.add(tmpList);
                getPath(map, tmpList, nodeId, result);
            }
        }
    }

    /**
     * 筛选出所有结点个边的behaviors
     *
     * @return 结果集
     */
    public Set<Integer> filterBehaviorConfIds(){
        // Union of trigger and edge-condition behavior ids; the set drops duplicates, and edges
        // without conditions are skipped.
        Set<Integer> result = Sets.newHashSet();
        for (Condition condition : this.getTriggers()) {
            result.add(condition.getBehaviorConfId());
        }
        for (Edge edge : this.edges) {
            if (CollectionUtils.isNotEmpty(edge.getConditions())) {
                result.addAll(edge.getConditions().stream().map(Condition::getBehaviorConfId).collect(Collectors.toSet()));
            }
        }
        return result;
    }
    /**
     * 筛选出所有节点的op配置id
     *
     * @return 结果集
     */
    public Set<Integer> filterOpConfIds(){
        Set<Integer> result = Sets.newHashSet();
        for (Node node : this.nodes) {
            if (CollectionUtils.isNotEmpty(node.getOps())) {
                result.addAll(node.getOps().stream().map(Op::getConfId).collect(Collectors.toSet()));
            }
        }
        return result;
    }
}
