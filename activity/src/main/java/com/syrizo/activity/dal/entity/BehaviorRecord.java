/*
 * Maps table behavior_record, one behavior reported for an object: its conf, when it happened, and
 * its context as a JSON string. OpRecordMapper joins these rows on behavior_id to show that
 * context in the logs.
 */
package com.syrizo.activity.dal.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 表 behavior_record
 */
@Data
@Table(name = "behavior_record")
public class BehaviorRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(generator = "JDBC")
    private Long id;
    private Long bizId;
    private Integer confId;
    private String objectId;
    private Date behaviorTime;
    private String behaviorContext;
    private Date createTime;
}
