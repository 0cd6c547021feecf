/*
 * Maps one row of table activity: a graph instance for one object, with its status, trigger list
 * and timing columns, which ActivityMapper reads. triggerBehaviors is matched with LIKE
 * '%,confId,%', so it must hold comma-delimited ids with a comma at both ends, such as ",11,".
 */
package com.syrizo.activity.dal.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 表 activity
 */
@Data
@Table(name = "activity")
public class Activity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * With generator JDBC, tk.mybatis has the database create the key on insert and writes it back
     * into the entity.
     */
    @Id
    @GeneratedValue(generator = "JDBC")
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
