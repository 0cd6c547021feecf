/*
 * Maps table behavior_match, which links one behavior record (recordId, confId) to an activity of
 * a graph for an object. fromId and toId have the same Integer type as OpRecord.nodeId, and the
 * database generates id.
 */
package com.syrizo.activity.dal.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 表 behavior_match
 */
@Data
@Table(name = "behavior_match")
public class BehaviorMatch implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(generator = "JDBC")
    private Long id;
    private Long bizId;
    private Long recordId;
    private Integer confId;
    private String objectId;
    private Long graphId;
    private Long activityId;
    private Integer fromId;
    private Integer toId;
    private Date createTime;
}
