/*
 * Runs activity instances, each a JSON-serialized Graph stored in the live activity table and
 * mirrored in a backup table. Incoming behaviors are matched against the conditions of the edges
 * leaving each activity's nearest node, or against its pending triggers while no node has been
 * reached, keeping only the highest-priority hits.
 * Every insert and update writes both tables in one transaction through from(), so the backup row
 * always carries the live row's id. The cleanup methods delete finished or expired rows from the
 * live table under per-id distributed locks while keeping their backup rows with a final status.
 */
package com.syrizo.activity.sal.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.activity.component.DistributedLock;
import com.syrizo.activity.dal.entity.Activity;
import com.syrizo.activity.dal.entity.ActivityBack;
import com.syrizo.activity.dal.entity.BehaviorConf;
import com.syrizo.activity.dal.entity.OpConf;
import com.syrizo.activity.dal.mapper.ActivityBackMapper;
import com.syrizo.activity.dal.mapper.ActivityMapper;
import com.syrizo.activity.dal.mapper.BehaviorConfMapper;
import com.syrizo.activity.dal.mapper.OpConfMapper;
import com.syrizo.activity.dto.Behavior;
import com.syrizo.activity.dto.Condition;
import com.syrizo.activity.dto.Graph;
import com.syrizo.activity.enums.ActivityStatus;
import com.syrizo.activity.sal.dto.GraphInstanceInfo;
import com.syrizo.activity.sal.service.ActivityService;
import com.syrizo.activity.sal.utils.MatchUtils;
import com.syrizo.activity.utils.GraphSvgsUtils;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class ActivityServiceImpl implements ActivityService {
    @Autowired
    private ActivityMapper activityMapper;
    @Autowired
    private ActivityBackMapper activityBackMapper;
    @Autowired
    private BehaviorConfMapper behaviorConfMapper;
    @Autowired
    private OpConfMapper opConfMapper;
    /**
     * Locks keyed by activity id strings, held around the batch deletes in backupActivity and
     * activitiesExpired.
     */
    @Autowired
    DistributedLock distributedLock;
    @Override
    public List<Activity> matchBehavior(Behavior behavior) {
        // Candidates are narrowed by the mapper using the behavior's business id and config id;
        // each is then checked for expiry and against its graph's current conditions.
        List<Activity> activityList = activityMapper.queryList(behavior.getBizId(), behavior.getConfId());
        List<Activity> result = Lists.newArrayList();
        // Starts at -1 so that any non-negative priority beats it; after the loop it holds the
        // highest priority among the activities that passed.
        int priority = -1;
        Date now = new Date();
        for (Activity activity : activityList) {
            boolean flag = true;
            // An expired activity still has its graph parsed and matched, but flag stays false so
            // it is neither added nor allowed to raise priority.
            if (activity.getExpireTime() != null && activity.getExpireTime().before(now)) {
                flag = false;
            }
            if (!matchActivity(activity, behavior)) {
                flag = false;
            }
            if (flag) {
                if (activity.getPriority() > priority) {
                    priority = activity.getPriority();
                }
                result.add(activity);
            }
        }
        final int finalPriority = priority;
        // Keeps only the top-priority matches: passing activities with priorities 1, 3, 3 yield
        // the two with 3; when none pass, the result is empty.
        return result.stream().filter(activity -> activity.getPriority() == finalPriority).collect(Collectors.toList());
    }

    @Override
    public List<GraphInstanceInfo> hasInstance(Collection<Long> graphIds, String objectId) {
        // Empty ids or a blank object id return an empty list, not one entry per graph.
        if (CollectionUtils.isEmpty(graphIds) || StringUtils.isBlank(objectId)) {
            return Lists.newArrayList();
        }
        //查询是否有实例
        Map<Long, List<ActivityBack>> activityBackMap = activityBackMapper.queryList(graphIds, objectId).stream().collect(Collectors.groupingBy(a -> a.getGraphId()));
        //查询是否有活跃实例
        Map<Long, List<Activity>> activityMap = activityMapper.queryByGraphAndObject(graphIds, objectId).stream().collect(Collectors.groupingBy(a -> a.getGraphId ()));
        List<GraphInstanceInfo> result = Lists.newArrayList();
        // One entry per requested id in the caller's iteration order; a duplicate id gives a
        // duplicate entry.
        for (Long id : graphIds) {
            GraphInstanceInfo instanceInfo = new GraphInstanceInfo();
            instanceInfo.setGraphId(id);
            // An instance counts when the backup table has any row for this graph and object; it
            // is active only if the live table also holds a row in processing status. A graph with
            // no backup rows reports neither, whatever the live table holds.
            if (CollectionUtils.isNotEmpty(activityBackMap.get(id))) {
                instanceInfo.setHavingInstance(true);
                //查询是否有激活实例
                long activeCount = activityMap.getOrDefault(id, Lists.newArrayList()).stream()
                        .filter(a -> a.getActStatus() == ActivityStatus.processing.getStatus()).count();
                instanceInfo.setHavingActiveInstance(activeCount > 0);
            } else {
                instanceInfo.setHavingInstance(false);
                instanceInfo.setHavingActiveInstance(false);
            }
            result.add(instanceInfo);
        }
        return result;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public long addActivity(Activity activity) {
        // The live insert runs first because the backup row copies its id, and this method returns
        // that id; both inserts share one transaction and roll back together on any exception.
        activityMapper.insertSelective(activity);
        ActivityBack activityBack = from(activity);
        activityBackMapper.insertSelective(activityBack);
        return activity.getId();
    }

    @Override
    public Activity getActivity(Long activityId) {
        return activityMapper.selectByPrimaryKey(activityId);
    }

    @Override
    public boolean matchActivity(Activity activity, Behavior behavior) {
        // A null activity never matches; matchBehavior runs this same check on each candidate,
        // adding the expiry test and the priority filter.
        if (activity != null) {
            Graph graph = JSONObject.parseObject(activity.getActContent(), Graph.class);
            //查找当前节点对应的条件，尚无到达节点时（and关系等待触发）用剩余的触发条件
            List<Condition> conditions = graph.getNearestNodeId() == null ? graph.getTriggers() : graph.filterConditions(graph.getNearestNodeId());
            return MatchUtils.match(graph.getContext(), conditions, behavior);
        }
        return false;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void updateActivity(Activity activity) {
        activityMapper.updateByPrimaryKey(activity);
        // The backup row is rebuilt from the same entity, so both tables receive identical values
        // inside one transaction.
        ActivityBack activityBack = from(activity);
        activityBackMapper.updateByPrimaryKey(activityBack);
    }

    @Override
    public List<Activity> queryListWithTimeoutbehavior() {
        // The mapper selects by the current time; rows already past expireTime are then dropped,
        // while a null expireTime is always kept.
        List<Activity> activityList = activityMapper.queryTimeOutList(new Date());
        List<Activity> result = Lists.newArrayList();
        Date now = new Date();
        for (Activity activity : activityList) {
            if (activity.getExpireTime() != null && activity.getExpireTime().before(now)) {
                continue;
            }
            result.add(activity);
        }
        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void backupActivity() {
        log.info("finished activity clean task start");
        // Finished activities leave the live table, and their backup rows are marked finished, so
        // their history stays in the backup table.
        List<Long> delIds = activityMapper.queryFinishedActivities();
        if (CollectionUtils.isNotEmpty(delIds)) {
            log.info("clean finished activity with ids={}", delIds);
            // Each id becomes a lock key, so these writes wait for any other holder of the same
            // activity's lock; the locks are released once the transaction has completed.
            List<String> lockKeys = delIds.stream().map(a -> a.toString()).collect(Collectors.toList());
            try {
                distributedLock.multiLock(lockKeys);
                activityMapper.batchDel(delIds);
                activityBackMapper.batchUpdateStatus(delIds, ActivityStatus.finished.getStatus());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } finally {
                distributedLock.unlockMultiLock(lockKeys);
            }
        }
        log.info("finished activity clean task end");
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void activitiesExpired() {
        log.info("activitiesExpired task start");
        // Same flow as backupActivity, except the mapper selects activities expired as of now and
        // the backup rows get the expired status.
        List<Long> ids = activityMapper.queryExpiredActivities(new Date());
        if (CollectionUtils.isNotEmpty(ids)) {
            log.info("clean expired activity with ids={}", ids);
            List<String> lockKeys = ids.stream().map(a -> a.toString()).collect(Collectors.toList());
            try {
                distributedLock.multiLock(lockKeys);
                activityMapper.batchDel(ids);
                activityBackMapper.batchUpdateStatus(ids, ActivityStatus.expired.getStatus());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } finally {
                distributedLock.unlockMultiLock(lockKeys);
            }
        }
        log.info("activitiesExpired task end");
    }

    @Override
    public String getGraphSvg(Long id) {
        // A null id fails with IllegalArgumentException; an unknown id yields an empty string
        // rather than an error.
        Preconditions.checkArgument(id != null, "id is null!");
        Activity activity = activityMapper.selectByPrimaryKey(id);
        if (activity == null) {
            return "";
        }
        //获取关系图
        Graph g = JSONObject.parseObject(activity.getActContent(), Graph.class);
        //获取Map
        Map<Integer, OpConf> opConfMap = opConfMapper.selectAll().stream().collect(Collectors.toMap(a -> a.getId(), Function.identity()));
        Map<Integer, BehaviorConf> bConfMap = behaviorConfMapper.selectAll().stream().collect(Collectors.toMap(a -> a.getId(), Function.identity()));
        //创建svg
        return GraphSvgsUtils.getGraphSvg(g, opConfMap, bConfMap);
    }

    /**
     * Copies each Activity column into a backup entity with the same id so the backup row mirrors
     * the live one; a new Activity column must also be copied here, or the backup table will not
     * receive it.
     */
    private ActivityBack from(Activity activity) {
        ActivityBack back = new ActivityBack();
        back.setId(activity.getId());
        back.setActContent(activity.getActContent());
        back.setActStatus(activity.getActStatus());
        back.setBizId(activity.getBizId());
        back.setObjectId(activity.getObjectId());
        back.setCreateTime(activity.getCreateTime());
        back.setExpireTime(activity.getExpireTime());
        back.setGraphId(activity.getGraphId());
        back.setPriority(activity.getPriority());
        back.setTimeOut(activity.getTimeOut());
        back.setTimeTrigger(activity.getTimeTrigger());
        back.setTriggerBehaviors(activity.getTriggerBehaviors());
        back.setUpdateTime(activity.getUpdateTime());
        return back;
    }
}
