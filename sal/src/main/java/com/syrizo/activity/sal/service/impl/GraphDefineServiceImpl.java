/*
 * Manages activity graph definitions: creating, updating, changing status and deleting them,
 * matching an incoming behavior against live graphs, and rendering a graph as SVG. Before saving,
 * add and modify validate the request and call validateContext. It checks that each operation on
 * every path gets its context fields from the trigger, from conditions on edges already passed, or
 * from the operation's own context. In the same transaction the graph's behavior links are then
 * synced through GraphBehaviorService. Matching loads candidate graphs for the bizId and confId,
 * keeps those whose triggers match and returns only the highest-priority ones.
 */
package com.syrizo.activity.sal.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.syrizo.activity.dal.entity.ActivityGraph;
import com.syrizo.activity.dal.entity.BehaviorConf;
import com.syrizo.activity.dal.entity.OpConf;
import com.syrizo.activity.dal.mapper.ActivityGraphMapper;
import com.syrizo.activity.dal.mapper.BehaviorConfMapper;
import com.syrizo.activity.dal.mapper.OpConfMapper;
import com.syrizo.activity.dto.Behavior;
import com.syrizo.activity.dto.Condition;
import com.syrizo.activity.dto.Edge;
import com.syrizo.activity.dto.Graph;
import com.syrizo.activity.dto.Node;
import com.syrizo.activity.dto.Op;
import com.syrizo.activity.enums.ActivityStatus;
import com.syrizo.activity.sal.dto.req.GraphModReq;
import com.syrizo.activity.sal.service.GraphBehaviorService;
import com.syrizo.activity.sal.service.GraphDefineService;
import com.syrizo.activity.sal.utils.MatchUtils;
import com.syrizo.activity.utils.GraphSvgsUtils;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GraphDefineServiceImpl implements GraphDefineService {
    private static final Logger log = LoggerFactory.getLogger(GraphDefineServiceImpl.class);
    @Autowired
    private ActivityGraphMapper graphMapper;
    @Autowired
    private BehaviorConfMapper behaviorConfMapper;
    @Autowired
    private OpConfMapper opConfMapper;
    @Autowired
    private GraphBehaviorService graphBehaviorService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long addGraph(GraphModReq graphModReq) {
        log.info("add graph with param={}", graphModReq);
        graphModReq.validate();
        validateContext(graphModReq.getActGraph());
        // to(null) builds a new entity. The id read from it after the insert is also used as
        // graphId on the behavior link rows.
        ActivityGraph g = graphModReq.to(null);
        graphMapper.insertSelective(g);
        graphBehaviorService.addBehaviors(g, graphModReq.getActGraph().filterBehaviorConfIds());
        return g.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void modGraph(GraphModReq graphModReq) {
        log.info("mod graph with param={}", graphModReq);
        Preconditions.checkArgument(graphModReq.getId() != null, "id is null!");
        graphModReq.validate();
        validateContext(graphModReq.getActGraph());
        // Loads the stored row so that to(g) applies the request to it rather than to a new
        // entity.
        ActivityGraph g = graphMapper.selectByPrimaryKey(graphModReq.getId());
        if (g == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "流程不存在");
        }
        g = graphModReq.to(g);
        graphMapper.updateByPrimaryKeySelective(g);
        // Brings the link rows in line with the config ids the new graph refers to, removing ones
        // it no longer uses.
        graphBehaviorService.updateBehaviors(g, graphModReq.getActGraph().filterBehaviorConfIds());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void changeStatus(int status, Long graphId) {
        log.info("change status with graphId={}, status={}", graphId, status);
        Preconditions.checkArgument(graphId != null, "graphId is null!");
        ActivityGraph graph = graphMapper.selectByPrimaryKey(graphId);
        if (graph == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "graph not exist");
        }
        // Only id and status are set, so the selective update changes the status column alone.
        ActivityGraph record = new ActivityGraph();
        record.setId(graph.getId());
        // Forbid and delete requests are applied as given. Any other status value is treated as
        // enabling, and the graph's schedule then decides the resulting status.
        if ((byte)status == ActivityStatus.forbbiden.getStatus()) {
            record.setGraphStatus(ActivityStatus.forbbiden.getStatus());
        } else if ((byte)status == ActivityStatus.delete.getStatus()) {
            record.setGraphStatus(ActivityStatus.delete.getStatus());
        } else if (graph.getPermanent() == 0) {
            Date now = new Date();
            if (graph.getBeginTime().after(now)) {
                record.setGraphStatus(ActivityStatus.wait.getStatus());
            } else if (graph.getEndTime().after(now)) {
                record.setGraphStatus(ActivityStatus.processing.getStatus());
            } else {
                record.setGraphStatus(ActivityStatus.expired.getStatus());
            }
        } else {
            // A permanent graph is processing regardless of its dates.
            record.setGraphStatus(ActivityStatus.processing.getStatus());
        }
        graphMapper.updateByPrimaryKeySelective(record);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void del(Long id) {
        log.info("del graph with param={}", id);
        Preconditions.checkArgument(id != null, "id is null!");
        ActivityGraph g = graphMapper.selectByPrimaryKey(id);
        if (g == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "流程不存在");
        }
        graphMapper.deleteByPrimaryKey(id);
        graphBehaviorService.delBehaviors(id, g.getBizId());
    }

    @Override
    public boolean triggerMatch(ActivityGraph activityGraph, Behavior behavior) {
        // actContent holds the graph as JSON and is parsed on every call.
        Graph actGraph = JSONObject.parseObject(activityGraph.getActContent(), Graph.class);
        // The behavior's confId must exist in the config table, otherwise a business error is
        // raised.
        BehaviorConf conf = behaviorConfMapper.selectByPrimaryKey(behavior.getConfId());
        if (conf == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未知行为");
        }
        return MatchUtils.match(actGraph.getContext(), actGraph.getTriggers(), behavior);
    }

    @Override
    public List<ActivityGraph> matchBehavior(Behavior behavior) {
        Preconditions.checkArgument(behavior.getBizId() != null, "bizId is null!");
        Preconditions.checkArgument(behavior.getConfId() != null, "confId is null!");
        // Candidate graphs come from the mapper, filtered by bizId, confId and the current time.
        // Each one is then checked with triggerMatch, so an unknown confId makes the whole call
        // throw.
        List<ActivityGraph> activityGraphs = graphMapper.queryList(behavior.getBizId(), behavior.getConfId(), new Date());
        List<ActivityGraph> result = activityGraphs.stream().filter(activityGraph -> triggerMatch(activityGraph, behavior)).collect(Collectors.toList());
        // The start value of -1 is below any expected priority, so the first match replaces it.
        // With no matches it stays -1 and the result is empty.
        int priority = -1;
        for (ActivityGraph graph : result) {
            if (graph.getPriority() > priority) {
                priority = graph.getPriority();
            }
        }
        int finalPriority = priority;
        // Ties are all kept, so priorities 2, 5 and 5 return both graphs with priority 5.
        return result.stream().filter(activityGraph -> activityGraph.getPriority() == finalPriority).collect(Collectors.toList());
    }

    @Override
    public String getGraphSvg(Long id) {
        Preconditions.checkArgument(id != null, "id is null!");
        ActivityGraph graph = graphMapper.selectByPrimaryKey(id);
        if (graph == null) {
            // A missing graph gives an empty result rather than an exception.
            return "";
        }
        Graph g = JSONObject.parseObject(graph.getActContent(), Graph.class);
        // Every op and behavior config is loaded so the renderer can resolve any config id the
        // graph refers to.
        Map<Integer, OpConf> opConfMap = opConfMapper.selectAll().stream().collect(Collectors.toMap(item -> item.getId(), Function.identity()));
        Map<Integer, BehaviorConf> bConfMap = behaviorConfMapper.selectAll().stream().collect(Collectors.toMap(item -> item.getId(), Function.identity()));
        return GraphSvgsUtils.getGraphSvg(g, opConfMap, bConfMap);
    }

    /**
     * 校验操作依赖的上下文是否存在
     * @param actGraph
     */
    public void validateContext(Graph actGraph) {
        // Only configs the graph refers to are fetched. A referenced id that is absent from the
        // tables shows up later as a business error.
        Set<Integer> bConfIds = actGraph.filterBehaviorConfIds();
        Set<Integer> opConfIds = actGraph.filterOpConfIds();
        Map<Integer, BehaviorConf> bMap = behaviorConfMapper.queryList(bConfIds).stream().collect(Collectors.toMap(item -> item.getId(), Functions.identity()));
        Map<Integer, OpConf> opMap = opConfMapper.queryList(opConfIds).stream().collect(Collectors.toMap(item -> item.getId(), Function.identity()));

        // Context is checked path by path, because which fields are available depends on the route
        // taken through the graph.
        List<List<Integer>> pathList = Graph.caculeAllpath(actGraph);
        Map<Integer, Node> nodeMap = actGraph.getNodes().stream().collect(Collectors.toMap(item -> item.getId(), Function.identity()));
        // edgeMap is keyed by fromNodeId and then by toNodeId, so the edge between two consecutive
        // path nodes takes a double lookup. Two edges with the same from and to nodes would make
        // toMap throw.
        Map<Integer, Map<Integer, Edge>> edgeMap = actGraph.getEdges().stream().collect(Collectors.groupingBy(item -> item.getFromNodeId(), Collectors.toMap(item -> item.getToNodeId(), Function.identity())));

        for (List<Integer> path : pathList) {
            // Fields start fresh for each path and only grow along it. A node therefore sees the
            // trigger fields plus those of every edge condition passed so far.
            Set<String> contextFields = Sets.newHashSet();
            //获取触发条件中的上下文字段
            contextFields.addAll(getContextFields(actGraph.getTriggers(), bMap));
            for (int i = 0; i < path.size(); i++) {
                // The first node is reached by the trigger alone. From the second node on, the
                // edge from the previous node adds its condition fields before the node is
                // checked.
                if (i > 0) {//边上存在条件
                    Edge edge = edgeMap.get(path.get(i - 1)).get(path.get(i));
                    contextFields.addAll(getContextFields(edge.getConditions(), bMap));
                }
                Node actNode = nodeMap.get(path.get(i));
                validate(contextFields, actNode, opMap);
            }

        }
    }

    private void validate(Set<String> contextFields, Node actNode, Map<Integer, OpConf> opMap) {
        for (Op op : actNode.getOps()) {
            // getOpFields returns a new set, so the removals below change no shared state.
            Set<String> opFields = getOpFields(op.getConfId(), opMap);
            // Whatever is left after both removals is missing. For example, an op that needs
            // {userId, orderId}, with context {userId} and orderId among its own context keys,
            // leaves nothing and passes.
            opFields.removeAll(contextFields);
            //操作上下文
            if (op.getContext() != null) {
                opFields.removeAll(op.getContext().keySet());
            }
            //上下文不存在时抛出异常
            if (CollectionUtils.isNotEmpty(opFields)) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "操作依赖的上下文不存在" + opFields);
            }
        }
    }

    /**
     * 获取条件判断的依赖上下文字段
     * @param conditions
     */
    private Set<String> getContextFields(List<Condition> conditions, Map<Integer, BehaviorConf> bMap) {
        Set<String> result = Sets.newHashSet();
        for (Condition actCondition : conditions) {
            // Every condition must name a known behavior config, otherwise validation fails and
            // reports the condition's config id.
            BehaviorConf conf = bMap.get(actCondition.getBehaviorConfId());
            if (conf == null) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "行为不存在，行为类型" + actCondition.getBehaviorConfId());
            }
            // StringUtils.split drops empty tokens, so "a,,b" gives [a, b].
            String[] fields = StringUtils.split(conf.getContextFields(), ",");
            for (String field : fields) {
                result.add(field);
            }
        }
        return result;

    }

    private Set<String> getOpFields(Integer opConfId, Map<Integer, OpConf> opMap) {
        Set<String> result = Sets.newHashSet();
        // An operation whose config id is absent from the loaded map fails validation.
        OpConf opConf = opMap.get(opConfId);
        if (opConf == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "操作不存在，行为类型" + opConfId);
        }
        String[] fields = StringUtils.split(opConf.getContextFields(), ",");
        for (String field : fields) {
            result.add(field);
        }
        return result;
    }

    private Set<String> getBehaviorFields(BehaviorConf behaviorConf) {
        Set<String> result = Sets.newHashSet();
        String[] fields = StringUtils.split(behaviorConf.getContextFields(), ",");
        for (String field : fields) {
            result.add(field);
        }
        return result;
    }


}
