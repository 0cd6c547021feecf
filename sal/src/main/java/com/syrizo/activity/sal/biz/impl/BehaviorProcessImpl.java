/*
 * Takes each incoming behavior for an object and either starts new activity instances from
 * matching graph definitions or advances existing activities, while holding a distributed lock on
 * the object. When both sides match, the side with the higher priority is handled, and both are
 * handled on a tie. Reaching a graph node stores one op record per op and sends it as a Kafka
 * message. Every step that matches, even one that reaches no node, writes a behavior-match record
 * of its from and to node ids, and getOpBehavior later walks back through these records. A
 * scheduled path builds a timeout behavior for each activity a query flags and sends it through
 * the same matching, one transaction per activity through the self proxy. buildFromGraph and
 * updateFromGraph recompute an activity's trigger list, time-trigger flag and timeout from the
 * graph's nearest node, then write the graph back into the activity content.
 */
package com.syrizo.activity.sal.biz.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.syrizo.activity.component.DistributedLock;
import com.syrizo.activity.dal.entity.Activity;
import com.syrizo.activity.dal.entity.ActivityGraph;
import com.syrizo.activity.dal.entity.BehaviorMatch;
import com.syrizo.activity.dal.entity.OpRecord;
import com.syrizo.activity.dto.Behavior;
import com.syrizo.activity.dto.Condition;
import com.syrizo.activity.dto.Graph;
import com.syrizo.activity.dto.KafkaMsgHeader;
import com.syrizo.activity.dto.Node;
import com.syrizo.activity.dto.Op;
import com.syrizo.activity.enums.ActivityMode;
import com.syrizo.activity.enums.ActivityStatus;
import com.syrizo.activity.enums.ModuleEnum;
import com.syrizo.activity.enums.OpStatus;
import com.syrizo.activity.enums.RepeatableEnum;
import com.syrizo.activity.enums.SysBehavior;
import com.syrizo.activity.sal.biz.BehaviorProcess;
import com.syrizo.activity.sal.dto.BehaviorMatchResult;
import com.syrizo.activity.sal.dto.GraphInstanceInfo;
import com.syrizo.activity.sal.service.ActivityService;
import com.syrizo.activity.sal.service.BehaviorMatchService;
import com.syrizo.activity.sal.service.BehaviorRecordService;
import com.syrizo.activity.sal.service.ConfService;
import com.syrizo.activity.sal.service.GraphDefineService;
import com.syrizo.activity.sal.service.OpRecordService;
import com.syrizo.activity.sal.utils.GraphUtils;
import com.syrizo.activity.service.KafkaMessageProducer;
import com.syrizo.activity.service.KafkaSendCallback;
import com.syrizo.common.utils.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BehaviorProcessImpl implements BehaviorProcess{

    private static final Logger log = LoggerFactory.getLogger(BehaviorProcessImpl.class);

    @Autowired
    BehaviorRecordService behaviorRecordService;

    @Autowired
    GraphDefineService graphDefineService;

    @Autowired
    ActivityService activityService;

    @Autowired
    BehaviorMatchService behaviorMatchService;

    @Autowired
    OpRecordService opRecordService;

    @Autowired
    DistributedLock distributedLock;

    @Autowired
    ConfService confService;


    /**
     * platform and biz fill the header of every op message, and biz is also used as the header's
     * operation.
     */
    @Value("${kafkaMessage.platform}")
    String platform;
    @Value("${kafkaMessage.producer.op.biz}")
    String biz;
    @Value("${kafkaMessage.producer.op.topic}")
    String topic;
    /**
     * Object lock keys take the form prefix-objectId, while activity lock keys are bare ids.
     */
    @Value("${spring.redis.key.prefix}")
    String prefix;
    @Autowired
    KafkaMessageProducer kafkaMessageProducer;
    @Autowired
    @Lazy
    BehaviorProcessImpl self;

    /**
     * 这个需要使用行为对象锁
     * 1. 创建活动实例
     * 2. 下发任务
     * 3. 保存行为匹配记录信息
     * @param behavior
     */
    @Override
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_COMMITTED)
    public void process(Behavior behavior) {

        log.info("process behavior with behavior={}", behavior);
        boolean isActivityBehavior = false;
        // With prefix "act" and object id 42 the key is "act-42", so behaviors of one object are
        // processed one at a time from the lock onward.
        String objectKey = String.format("%s-%s", prefix, behavior.getObjectId());
        try {
            distributedLock.lock(objectKey);
            // -1 stands for "no match on this side", so a side with no match loses to a matched
            // side whose priority is above -1.
            int graphPriority = -1;
            int activityPriority = -1;
            //1. 先找到这个行为属于哪个活动
            List<ActivityGraph> graphList = graphDefineService.matchBehavior(behavior);
            List<Activity> activityList = activityService.matchBehavior(behavior);

            if (CollectionUtils.isNotEmpty(graphList)) {
                // Only the first element's priority is read, so the order of the returned list
                // sets the priority of the whole side.
                graphPriority = graphList.get(0).getPriority();
                isActivityBehavior = true;
            }

            if (CollectionUtils.isNotEmpty(activityList)) {
                activityPriority = activityList.get(0).getPriority();
                isActivityBehavior = true;

            }
            // A behavior is stored only if it matched at least one graph or activity; with both
            // lists empty nothing below runs either.
            if (isActivityBehavior) {
                behaviorRecordService.addBehavior(behavior);
            }
            // With graph priority 2 and activity priority 5, max is 5 and only activities advance.
            // With both at 3, graphs start instances first and then activities advance.
            // activityList was fetched before that, so instances created here are not advanced
            // again by the same behavior.
            int maxPriority = Integer.max(graphPriority, activityPriority);
            if (maxPriority == graphPriority && CollectionUtils.isNotEmpty(graphList)) {
                // The instance lookup is batched for all matched graphs and keyed by graph id;
                // Collectors.toMap throws IllegalStateException if the lookup returns two entries
                // for one graph id.
                Set<Long> graphIds = graphList.stream().map(a -> a.getId()).collect(Collectors.toSet());
                Map<Long, GraphInstanceInfo> hasInstance = activityService.hasInstance(graphIds, behavior.getObjectId())
                        .stream().collect(Collectors.toMap(a -> a.getGraphId(), Function.identity()));
                for (ActivityGraph actGraph : graphList) {
                    // A graph absent from the map passes null, which dealWithActGraph treats as
                    // having no instance.
                    dealWithActGraph(actGraph, behavior, hasInstance.get(actGraph.getId()));
                }
            }

            if (maxPriority == activityPriority && CollectionUtils.isNotEmpty(activityList)) {
                // Activity lock keys are the bare id, as in the timeout and cleanup tasks. Taking
                // them all before the loop keeps these activities from being changed elsewhere
                // while this behavior advances them.
                List<String> lockKeys = activityList.stream().map(a -> a.getId().toString()).collect(Collectors.toList());
                try {
                    distributedLock.multiLock(lockKeys);
                    for (Activity activity : activityList) {
                        dealWithActivity(activity, behavior);
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and an unchecked exception is thrown, so the
                    // transaction rolls back and the finally block frees every activity key.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                } finally {
                    distributedLock.unlockMultiLock(lockKeys);
                }

            }
        } catch (InterruptedException e) {
            // Same handling for the object lock; the finally block releases the object key on
            // every exit from the try.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } finally {
            distributedLock.unlock(objectKey);
        }

    }

    /**
     * 找到定时任务中有超时行为出现的活动，对这种活动才进行针对处理
     */
    @Override
    public void processTimeOutBehavior() {
        log.info("processTimeOutBehavior task start");
        // This method has no transaction of its own; each activity is handled in a separate
        // transaction, so activities finished earlier stay committed if a later one throws.
        List<Activity> activityList = activityService.queryListWithTimeoutbehavior();
        if(CollectionUtils.isNotEmpty(activityList)){
            List<String> lockKeys = activityList.stream().map(a -> a.getId().toString()).collect(Collectors.toList());
            try {
                // All keys of the batch stay held until the loop ends. An exception from one
                // activity leaves the loop, so the remaining activities wait for a later run.
                distributedLock.multiLock(lockKeys);
                for(Activity activity:activityList){
                    // Called through the Spring proxy, so each activity is handled in a
                    // transaction of its own.
                    self.dealWithActivityTimeout(activity);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }finally{
                distributedLock.unlockMultiLock(lockKeys);
            }
        }
        log.info("processTimeOutBehavior task end");
    }


    /**
     * 定时任务单独进行处理
     * @param activity
     */
    @Transactional(rollbackFor = Exception.class)
    public void dealWithActivityTimeout(Activity activity){
        log.info("dealWithActivityTimeout, activity={}", activity);
        // The row is loaded afresh under the lock, because the activity may have moved since the
        // scheduled query; a row removed meanwhile is skipped.
        activity = activityService.getActivity(activity.getId());
        if (activity == null) {
            return;
        }
        Graph graph = JSONObject.parseObject(activity.getActContent(), Graph.class);
        // Example: nearest node activated at 10:00:00 and now 10:05:30 gives a context value of
        // "330". The division truncates, so partial seconds are dropped.
        Date now = new Date();
        // The timeout is measured from the activation time of the nearest node, or from the
        // activity's creation while no node is reached yet.
        Date since = graph.getNearestNodeId() == null ? activity.getCreateTime() : graph.getNode(graph.getNearestNodeId()).getActivationTime();
        Behavior behavior = new Behavior();
        behavior.setBizId(activity.getBizId());
        behavior.setConfId(SysBehavior.TIME_OUT.getId());
        behavior.setBehaviorTime(now);
        behavior.setContext(Maps.newHashMap());
        //单位为秒，表示距节点激活已经过了多少秒
        behavior.getContext().put(SysBehavior.TIME_OUT.getField(), String.valueOf((now.getTime()
                - since.getTime())/1000));
        // 用最新的活动实例再比对一下
        if(activityService.matchActivity(activity, behavior)) {
            // The object id is set only after matchActivity has run, and it is set before the
            // behavior and its match record are stored, so both carry the activity's object.
            behavior.setObjectId(activity.getObjectId());
            //1.保存行为
            behaviorRecordService.addBehavior(behavior);
            //2.尝试推动活动
            BehaviorMatchResult matchResult = GraphUtils.match(graph, behavior);
            if(matchResult != null){
                if(matchResult.getNode() != null){
                    //op需要考虑一下op中配置的context是否在也需要展开
                    op(graph.getContext(), matchResult.getNode(), activity, behavior, matchResult.getFromId());
                    graph.setNearestNodeId(matchResult.getNode().getId());
                    //激活节点，标记下时间
                    matchResult.getNode().setActivationTime(new Date());
                    matchResult.getNode().setStatus(ActivityStatus.finished.getStatus());
                    // The activity becomes finished only when the node just reached has no
                    // successor.
                    if(!graph.hasNextNode(matchResult.getNode().getId())){//已经没有下一个节点，这个时候，graph已经完整结束了
                        activity.setActStatus(ActivityStatus.finished.getStatus());
                    }
                }
                // updateFromGraph reads the new nearest node and activation time, so it must
                // follow the node changes above; updateActivity then persists the result.
                updateFromGraph(activity, graph); //信息的更新，应该是最后更新
                activityService.updateActivity(activity);
                // A match record is written even when no node was reached. These records are the
                // chain that getOpBehavior walks back through.
                behaviorMatchService.addBahaviorMatch(behavior.getBizId(), behavior.getId(), behavior.getConfId(),
                        behavior.getObjectId(), activity.getGraphId(), activity.getId(),
                        matchResult.getFromId(), matchResult.getToId());
            }
        }

    }


    /**
     * 为了达到连续触发的效果
     * 比如一个活动分支 是 时间超时 -> 接受消息
     * 超时行为本身不作为触发行为，沿着匹配记录往前找，取最近一条非超时的行为；找不到时用超时行为本身
     * @param node
     * @param fromNodeId
     * @param behavior
     * @param activityId
     * @return
     */
    private Behavior getOpBehavior(Node node, Integer fromNodeId, Behavior behavior, Long activityId){

        // A non-timeout behavior is its own trigger and needs no lookup.
        if(behavior.getConfId() != SysBehavior.TIME_OUT.getId()){
            return behavior;
        }
        confService.getBehaviorMap();
        //先取得一批匹配
        Map<Integer, List<BehaviorMatch>> matchGroup = behaviorMatchService.matchRecord(activityId).stream().
                collect(Collectors.groupingBy(a -> a.getToId()));
        List<BehaviorMatch> matchList = matchGroup.get(fromNodeId);
        // Example: records 0→1 by conf 7 (record 11) and 1→2 by timeout, with fromNodeId 2. Group
        // 2 holds the timeout step, so the walk moves to node 1. Group 1 holds conf 7, so the
        // result is id 11 with conf 7.
        while(CollectionUtils.isNotEmpty(matchList)){
            // When a group holds several records and none qualifies, nodeId ends as the last
            // record's fromId, so the walk continues from that record alone.
            int nodeId = 0;
            for(BehaviorMatch behaviorMatch:matchList){
                nodeId = behaviorMatch.getFromId();
                if(behaviorMatch.getConfId() != SysBehavior.TIME_OUT.getId()){
                    // The result carries only the stored record id and the conf id, which are the
                    // two fields build reads from it.
                    Behavior result = new Behavior();
                    result.setId(behaviorMatch.getRecordId());
                    result.setConfId(behaviorMatch.getConfId());
                    return result;
                }

            }
            matchList = matchGroup.get(nodeId);
        }
        // When the chain ends and every step was a timeout, or when there is no record leading
        // into fromNodeId, the timeout behavior itself is the trigger.
        return behavior;
    }


    /**
     * Advances one existing activity with the incoming behavior, following the same steps as the
     * timeout path but without storing the behavior again, since process has already stored it.
     */
    private void dealWithActivity(Activity activity, Behavior behavior){
        // The row is loaded afresh under the lock, because the passed-in activity may be stale by
        // the time the lock is held; matching, the graph and the update all use it.
        activity = activityService.getActivity(activity.getId());
        // matchActivity is asked again against the freshly loaded row, so a behavior that matched
        // the earlier query can still be rejected here.
        if(activityService.matchActivity(activity, behavior)) {
            Graph graph = JSONObject.parseObject(activity.getActContent(), Graph.class);
            BehaviorMatchResult matchResult = GraphUtils.match(graph, behavior);
            if(matchResult != null){
                if(matchResult.getNode() != null){
                    //op需要考虑一下op中配置的context是否在也需要展开
                    op(graph.getContext(), matchResult.getNode(), activity, behavior, matchResult.getFromId());
                    graph.setNearestNodeId(matchResult.getNode().getId());
                    //激活节点，标记下时间
                    matchResult.getNode().setActivationTime(new Date());
                    matchResult.getNode().setStatus(ActivityStatus.finished.getStatus());
                    if(!graph.hasNextNode(matchResult.getNode().getId())){//已经没有下一个节点，这个时候，graph已经完整结束了
                        activity.setActStatus(ActivityStatus.finished.getStatus());
                    }
                }
                updateFromGraph(activity, graph); //信息的更新，应该是最后更新
                activityService.updateActivity(activity);
                // The object id recorded here is the incoming behavior's, which also keyed the
                // object lock.
                behaviorMatchService.addBahaviorMatch(behavior.getBizId(), behavior.getId(), behavior.getConfId(),
                        behavior.getObjectId(), activity.getGraphId(), activity.getId(),
                        matchResult.getFromId(), matchResult.getToId());
            }
        }

    }



    private void dealWithActGraph(ActivityGraph actGraph, Behavior behavior, GraphInstanceInfo instanceInfo) {
        // A null instanceInfo means the graph has no instance for this object, so both flags are
        // false.
        boolean hasInstance = Optional.ofNullable(instanceInfo).map(a -> a.isHavingInstance()).orElse(false);
        boolean hasActiveInstance = Optional.ofNullable(instanceInfo).map(a -> a.isHavingActiveInstance()).orElse(false);
        // An unrepeatable graph starts nothing once the lookup reports any instance. SINGLE mode
        // only blocks while an active instance exists, and a null mode counts as not single.
        if(actGraph.getRepeatable() == RepeatableEnum.unrepeatable.getType() && hasInstance){ //不能重复，并且已经有了，则直接返回
            return;
        }
        if(actGraph.getActivityMode() != null && actGraph.getActivityMode() == ActivityMode.SINGLE.getValue() && hasActiveInstance){ //单例，并且已经有活动实例了，则直接返回
            return;
        }
        // The graph is parsed from the definition each time, so changes made below affect only
        // this new instance.
        Graph graph = JSONObject.parseObject(actGraph.getActContent(), Graph.class);
        BehaviorMatchResult matchResult = GraphUtils.match(graph, behavior);
        // With no match the behavior starts no instance here and no match record is written for
        // this graph.
        if(matchResult != null){
            if(matchResult.getNode() != null){
                graph.setNearestNodeId(matchResult.getNode().getId());
                matchResult.getNode().setActivationTime(new Date());
                matchResult.getNode().setStatus(ActivityStatus.finished.getStatus());
            }
            if(graph.getContext() == null){
                graph.setContext(Maps.newHashMap());
            }
            // Behavior context values are merged into the graph context and overwrite keys with
            // the same name; this context is serialized into the instance and passed to its ops.
            graph.getContext().putAll(behavior.getContext());
            // buildFromGraph serializes the graph, so the nearest node and the context must be set
            // before it. op and the match record both read the activity's id, so they run after
            // addActivity.
            Activity activity = buildFromGraph(actGraph, graph, behavior);
            activityService.addActivity(activity);
            if(matchResult.getNode() != null){
                //op需要考虑一下op中配置的context是否在也需要展开
                op(graph.getContext(), matchResult.getNode(), activity, behavior, matchResult.getFromId());
            }
            behaviorMatchService.addBahaviorMatch(behavior.getBizId(), behavior.getId(), behavior.getConfId(),
                    behavior.getObjectId(), actGraph.getId(), activity.getId(), matchResult.getFromId(),
                    matchResult.getToId());
        }
    }



    private Activity buildFromGraph(ActivityGraph actGraph, Graph graph, Behavior behavior){
        Activity activity = new Activity();
        activity.setBizId(actGraph.getBizId());
        activity.setGraphId(actGraph.getId());
        activity.setObjectId(behavior.getObjectId());
        activity.setPriority(actGraph.getPriority().intValue());
        // The expiry is creation time plus the period in seconds; for example, 86400 puts it one
        // day later.
        if(actGraph.getActivityEffectivePeriod() != null){
            activity.setExpireTime(DateUtil.getDiffDateTime(new Date(), actGraph.getActivityEffectivePeriod().intValue(), Calendar.SECOND));
        }
        //没有边，说明直接完成即可
        if(CollectionUtils.isNotEmpty(graph.getEdges())){
            activity.setActStatus(ActivityStatus.processing.getStatus());
        }else{
            activity.setActStatus(ActivityStatus.finished.getStatus());
        }
        // Trigger conf ids are joined between commas: conditions with conf 3 and conf 9 give
        // ",3,9,", and no conditions give ",".
        StringBuilder sb = new StringBuilder();
        sb.append(",");
        //去寻找，当前最近的后继节点所需要任务
        if(graph.getNearestNodeId() != null){
            // These are the conditions the nearest node's successors wait for, so they are the
            // behaviors that can advance this instance next.
            List<Condition> conditions = graph.filterConditions(graph.getNearestNodeId());
            boolean timeTrigger = false;
            for(Condition condition:conditions){
                sb.append(condition.getBehaviorConfId()).append(",");
                if(condition.getBehaviorConfId() == SysBehavior.TIME_OUT.getId()){
                    timeTrigger = true;
                    activity.setTimeTrigger((byte)1);
                    if(CollectionUtils.isNotEmpty(condition.getExps())
                            && CollectionUtils.isNotEmpty(condition.getExps().get(0).getValues())){
                        // The first value of the first expression is read as seconds, and a
                        // non-numeric value throws NumberFormatException. Example: "600" with
                        // activation at 10:00 gives a timeout of 10:10.
                        int secDiff = Integer.valueOf(condition.getExps().get(0).getValues().get(0));
                        Node node = graph.getNode(graph.getNearestNodeId());
                        Date timeOut = DateUtil.getDiffDateTime(node.getActivationTime(), secDiff, Calendar.SECOND);
                        activity.setTimeOut(timeOut);
                    }
                }

            }
            // Without a timeout condition the flag is 0 and no timeout time is set.
            if(!timeTrigger){
                activity.setTimeTrigger((byte)0);
            }

        }else{ //没有被激活的节点，说明是初始状态，使用图的触发条件
            boolean timeTrigger = false;
            for(Condition condition:graph.getTriggers()){
                sb.append(condition.getBehaviorConfId()).append(",");
                if(condition.getBehaviorConfId() == SysBehavior.TIME_OUT.getId()){
                    timeTrigger = true;
                    activity.setTimeTrigger((byte)1);
                    if(CollectionUtils.isNotEmpty(condition.getExps())
                            && CollectionUtils.isNotEmpty(condition.getExps().get(0).getValues())){
                        int secDiff = Integer.valueOf(condition.getExps().get(0).getValues().get(0));
                        // No node is reached yet, so the timeout counts from the instance's
                        // creation, now.
                        Date timeOut = DateUtil.getDiffDateTime(new Date(), secDiff, Calendar.SECOND);
                        activity.setTimeOut(timeOut);
                    }
                }
            }
            if(!timeTrigger){
                activity.setTimeTrigger((byte)0);
            }

        }
        activity.setTriggerBehaviors(sb.toString());
        activity.setActContent(JSONObject.toJSONString(graph));
        return activity;
    }


    /**
     * 这里考虑更新超时时间
     * 可能会引入多种触发条件，需要记录超时时间
     * @param activity
     * @param graph
     */
    private Activity updateFromGraph(Activity activity, Graph graph){
        //可能重复了，需要做一下 去重
        StringBuilder sb = new StringBuilder();
        sb.append(",");
        //去寻找，当前最近的后继节点所需要任务
        if(graph.getNearestNodeId() != null){
            // The conditions leaving the new nearest node replace the whole trigger list, so conf
            // ids from earlier steps are dropped.
            List<Condition> conditions = graph.filterConditions(graph.getNearestNodeId());
            boolean timeTrigger = false;
            for(Condition condition:conditions){
                sb.append(condition.getBehaviorConfId()).append(",");
                if(condition.getBehaviorConfId() == SysBehavior.TIME_OUT.getId()){
                    timeTrigger = true;
                    activity.setTimeTrigger((byte)1);
                    if(CollectionUtils.isNotEmpty(condition.getExps())
                            && CollectionUtils.isNotEmpty(condition.getExps().get(0).getValues())){
                        // Example: "300" with the node activated at 12:00:00 gives a timeout of
                        // 12:05:00.
                        int secDiff = Integer.valueOf(condition.getExps().get(0).getValues().get(0));
                        Node node = graph.getNode(graph.getNearestNodeId());
                        Date timeOut = DateUtil.getDiffDateTime(node.getActivationTime(), secDiff, Calendar.SECOND);
                        activity.setTimeOut(timeOut);
                    }
                }

            }
            if(!timeTrigger){
                activity.setTimeTrigger((byte)0);
            }

        }else{ //没有被激活的节点，说明是初始状态，使用图的触发条件
            //获取全部触发条件
            boolean timeTrigger = false;
            for(Condition condition:graph.getTriggers()){
                sb.append(condition.getBehaviorConfId()).append(",");
                if(condition.getBehaviorConfId() == SysBehavior.TIME_OUT.getId()){
                    activity.setTimeTrigger((byte)1);
                    timeTrigger = true;
                    if(CollectionUtils.isNotEmpty(condition.getExps())
                            && CollectionUtils.isNotEmpty(condition.getExps().get(0).getValues())){
                        int secDiff = Integer.valueOf(condition.getExps().get(0).getValues().get(0));
                        // No node is reached yet, so the timeout counts from the activity's
                        // creation.
                        Date timeOut = DateUtil.getDiffDateTime(activity.getCreateTime(), secDiff, Calendar.SECOND);
                        activity.setTimeOut(timeOut);
                    }
                }
            }
            if(!timeTrigger){
                activity.setTimeTrigger((byte)0);
            }

        }
        activity.setTriggerBehaviors(sb.toString());
        // The content is written back last, so the stored graph includes the nearest node, status
        // and activation time set by the caller.
        activity.setActContent(JSONObject.toJSONString(graph));
        return activity;
    }

    /**
     * 下发任务：对节点的每个op先写入一条op记录，再通过kafka发送
     * @param context
     * @param node
     * @param activity
     * @param behavior
     * @param fromNodeId
     */
    private void op(Map<String, String> context, Node node, Activity activity, Behavior behavior, int fromNodeId) {
        KafkaMsgHeader header = new KafkaMsgHeader();
        header.setBiz(biz);
        header.setPlatform(platform);
        header.setOperation(biz);
        // Example: bizId 1, activity 2, node 3 gives "1-2-3". Every op of the same node shares
        // this seq.
        header.setSeq(String.format("%s-%s-%s", activity.getBizId(), activity.getId(), node.getId()));
        header.setTime(new Date());
        // One header and one body object are reused for all ops. Each pass overwrites the op
        // fields before toJSONString, so each message carries its own values.
        JSONObject jo = new JSONObject();
        jo.put("header", header);
        JSONObject body = new JSONObject();
        body.put("bizId", activity.getBizId());
        body.put("activityId", activity.getId());
        body.put("graphId", activity.getGraphId());
        // A node without ops writes no op records and sends no messages.
        if(CollectionUtils.isNotEmpty(node.getOps())){
            //取出可以触发的，最近的behavior是哪个
            Behavior triggerBehavior = getOpBehavior(node,fromNodeId, behavior, activity.getId());
            // The day string is parsed as an int, so it must be all digits or the call throws
            // NumberFormatException.
            int now = Integer.parseInt(DateUtil.getDayStr(new Date()));
            for(Op op:node.getOps()){
                Map<String, String> allContext = Maps.newHashMap();
                // The graph context goes in first and the op's own context second, so op keys with
                // the same name win.
                allContext.putAll(context);
                //当前节点的op上下文，需要放在后面更新，op的高优先级是可以覆盖之前的
                if (op.getContext() != null) {
                    allContext.putAll(op.getContext());
                }
                // build inserts the op record before the message is sent, and the body's opId is
                // the id the record holds after that insert.
                OpRecord opRecord = build(activity, node, triggerBehavior, op, allContext, now);
                body.put("opId", opRecord.getId());
                body.put("opConfId", op.getConfId());
                body.put("behaviorConfId", opRecord.getBehaviorConfId());
                allContext.putAll(context);
                if (op.getContext() != null) {
                    allContext.putAll(op.getContext());
                }
                body.put("context", allContext);
                jo.put("body", body);

                //核心流程执行，如果出现未捕获异常并且向上传递到@Transactional 注解的地方，会导致事务回滚
                kafkaMessageProducer.send(activity.getId(), ModuleEnum.op,
                        topic, "op", jo.toJSONString(), new KafkaSendCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFail() {
                            }
                        }, this.getClass().getCanonicalName(), false);
            }

        }
    }


    /**
     * Builds one op record in waiting status, stores it through opRecordService and returns it.
     */
    private OpRecord build(Activity activity,Node node, Behavior triggerBehavior, Op op, Map<String, String> context,
                           int now){
        OpRecord record = new OpRecord();
        record.setActivityId(activity.getId());
        record.setBizId(activity.getBizId());
        record.setGraphId(activity.getGraphId());
        record.setNodeId(node.getId());
        record.setObjectId(activity.getObjectId());
        // The behavior fields come from the resolved trigger, which for a timeout can be an
        // earlier non-timeout behavior found by getOpBehavior.
        record.setBehaviorId(triggerBehavior.getId());
        record.setBehaviorConfId(triggerBehavior.getConfId());
        record.setConfId(op.getConfId());
        record.setOpContext(JSONObject.toJSONString(context));
        record.setOpStatus((byte)OpStatus.waiting.getStatus());
        record.setOpDay(now);
        opRecordService.insert(record);
        return record;
    }


    public static void main(String[] args) {
        System.out.println(String.format("%s-%s-%s", 1, 2, 3));
    }
}
