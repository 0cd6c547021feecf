/*
 * Request for creating or editing an activity graph. validate checks the required fields; to then
 * copies every field onto an ActivityGraph entity, serializes the graph to JSON, flattens the
 * trigger behavior ids into a comma-delimited string and, for non-permanent graphs, derives a
 * starting status from the current time. to relies on what validate checks: when permanent is 0 it
 * dereferences beginTime and endTime, and it always reads actGraph's triggers.
 */
package com.syrizo.activity.sal.dto.req;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.syrizo.activity.dal.entity.ActivityGraph;
import com.syrizo.activity.dto.Condition;
import com.syrizo.activity.dto.Graph;
import com.syrizo.activity.enums.ActivityStatus;
import lombok.Data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

@Data
public class GraphModReq implements Serializable {
    private static final long serialVersionUID = -3948721333034224805L;
    private static SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * 流程图id
     */
    private Long id;
    /**
     * 业务id
     */
    private Long bizId;
    /**
     * 流程图
     */
    private Graph actGraph;
    /**
     * 开始时间
     */
    private Date beginTime;
    /**
     * 结束时间
     */
    private Date endTime;
    /**
     * 过期时间
     */
    private Date expiredTime;
    /**
     * 是否永久有效:0否 1是
     */
    private int permanent;
    /**
     * 是否可重复 0否 1是
     */
    private int repeatable;
    /**
     * 优先级
     */
    private int priority;
    /**
     * 活动模式
     */
    private int activityMode;
    /**
     * 活动效期
     */
    private Long activityPeriodTime;

    public void validate() {
        // Only permanent equal to 0 requires the date bounds; any other value skips both checks.
        if(this.permanent == 0) {
            Preconditions.checkArgument(beginTime != null, "beginTime is null!");
            Preconditions.checkArgument(endTime != null, "endTime is null!");
        }
        Preconditions.checkArgument(bizId != null, "bizId is null!");
        Graph.validateGraph(actGraph);
    }

    /**
     * 转换为活动流程图实体，graph为空时新建
     */
    public ActivityGraph to(ActivityGraph graph) {
        if(graph == null) {
            graph = new ActivityGraph();
        }
        graph.setId(this.id);
        graph.setBizId(bizId);
        // These int-to-byte casts keep only the low 8 bits, so a value such as 200 is stored as
        // -56.
        graph.setPermanent((byte) this.permanent);
        graph.setPriority((byte) this.priority);
        graph.setBeginTime(this.beginTime);
        graph.setEndTime(this.endTime);
        graph.setActivityEffectivePeriod(activityPeriodTime);
        graph.setActContent(JSONObject.toJSONString(actGraph));
        graph.setRepeatable((byte) this.repeatable);
        graph.setActivityMode((byte)this.activityMode);

        StringBuilder sb = new StringBuilder();
        // Every id ends up enclosed by commas, e.g. triggers 3 and 7 give ",3,7,"; with no
        // triggers the string is just ",".
        sb.append(",");
        for(Condition condition : actGraph.getTriggers()) {
            sb.append(condition.getBehaviorConfId()).append(",");
        }
        graph.setTriggerBehaviors(sb.toString());

        //若是永久有效，则不用设置
        if(this.permanent == 0) {
            //设置初始状态
            Date now = new Date();
            // A future beginTime gives wait; otherwise a future endTime gives processing; once
            // endTime has passed, expired is set only if expiredTime is present and already past,
            // else processing. For example, begin yesterday, end an hour ago and expiredTime null
            // gives processing. Permanent graphs keep whatever status the entity already had.
            if (this.beginTime.after(now)) {
                graph.setGraphStatus(ActivityStatus.wait.getStatus());
            } else if(this.endTime.after(now)) {
                graph.setGraphStatus(ActivityStatus.processing.getStatus());
            } else if (this.expiredTime != null && this.expiredTime.before(now)) {
                graph.setGraphStatus(ActivityStatus.expired.getStatus());
            } else {
                graph.setGraphStatus(ActivityStatus.processing.getStatus());
            }
        }
        return graph;
    }
}
