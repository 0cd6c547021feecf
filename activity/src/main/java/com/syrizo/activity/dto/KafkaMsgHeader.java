/*
 * Header fields of a Kafka message: biz, platform, operation, a sequence key and a time. seq joins
 * three ids with hyphens, for example "300-7-2".
 */
package com.syrizo.activity.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * kafka 消息头
 */
@Data
public class KafkaMsgHeader implements Serializable {
    private static final long serialVersionUID = 3215474165270468541L;

    private String biz;

    private String platform;

    private String operation;

    /**
     * bizId-activityId-nodeId
     */
    private String seq;

    private Date time;
}
