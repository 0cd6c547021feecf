/*
 * Maps table activity_back, a copy of an activity row with the same columns. ActivityBackMapper
 * reads these copies by object and graph, and sets their status in bulk by id.
 */
package com.syrizo.activity.dal.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 表 activity_back：与 activity 同列，id 取自 activity
 */
@Data
@Table(name = "activity_back")
public class ActivityBack implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * No generator here, so the caller must set the id before insert.
     */
    @Id
    private Long id;
    private Long bizId;
    private Long graphId;
    private String objectId;
    private Integer priority;
    private Byte actStatus;
    private String triggerBehaviors;
    private Byte timeTrigger;
    private Date timeOut;
    private Date expireTime;
    private String actContent;
    private Date createTime;
    private Date updateTime;
}
