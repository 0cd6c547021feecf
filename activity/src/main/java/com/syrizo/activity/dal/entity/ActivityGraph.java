/*
 * Maps table activity_graph, the definition whose id appears as graphId on activities, ops and
 * matches. ActivityGraphMapper.queryList filters these rows by triggerBehaviors with the same
 * ",id," LIKE pattern as Activity, by graphStatus, and by permanent or the beginTime to endTime
 * window.
 */
package com.syrizo.activity.dal.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 表 activity_graph
 */
@Data
@Table(name = "activity_graph")
public class ActivityGraph implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(generator = "JDBC")
    private Long id;
    private Long bizId;
    private Byte permanent;
    private Byte priority;
    private Date beginTime;
    private Date endTime;
    private Long activityEffectivePeriod;
    private Byte repeatable;
    private Byte activityMode;
    private String triggerBehaviors;
    private Byte graphStatus;
    private String actContent;
    private Date createTime;
    private Date updateTime;
}
