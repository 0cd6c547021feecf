/*
 * Maps table op_record, one operation run at a node of an activity, linked to the behavior record
 * and behavior conf that triggered it. opContext is JSON that OpRecordMapper filters with
 * JSON_VALUE, and opDay is the integer that day ranges compare with BETWEEN and that daily counts
 * group by.
 */
package com.syrizo.activity.dal.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 表 op_record
 */
@Data
@Table(name = "op_record")
public class OpRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(generator = "JDBC")
    private Long id;
    private Long bizId;
    private Long graphId;
    private Long activityId;
    private Integer nodeId;
    private String objectId;
    private Long behaviorId;
    private Integer behaviorConfId;
    private Integer confId;
    private String opContext;
    private Byte opStatus;
    private Integer opDay;
    private String errorMsg;
    private Date createTime;
    private Date updateTime;
}
