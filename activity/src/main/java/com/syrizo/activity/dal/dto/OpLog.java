/*
 * Carries one op_record row together with the behavior_context of the behavior record that
 * triggered it, in the shape OpRecordMapper.queryLogs selects. The two String context fields
 * receive the raw JSON columns through the op_context_str and behavior_context_str aliases used
 * there.
 */
package com.syrizo.activity.dal.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * 操作日志：一条 op_record 及触发它的行为上下文
 */
@Data
public class OpLog implements Serializable {
    private static final long serialVersionUID = -2306741260371838468L;

    private Long id;
    private Long bizId;
    private Long graphId;
    private Long activityId;
    private Integer nodeId;
    private String objectId;
    private Long behaviorId;
    private Integer behaviorConfId;
    private Integer confId;
    private Byte opStatus;
    private Integer opDay;
    private String errorMsg;
    private Date createTime;

    /**
     * 行为上下文 json
     */
    private String behaviorContextStr;
    /**
     * 操作上下文 json
     */
    private String opContextStr;

    private Map<String, String> behaviorContext;

    private Map<String, String> opContext;
}
