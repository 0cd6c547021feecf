package com.syrizo.activity.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.Data;

/**
 * One recorded behavior event; context holds the string fields that Expression.match reads.
 */
@Data
public class Behavior implements Serializable {

    private static final long serialVersionUID = 2780586086453261860L;

    private long id;

    //行为配置ID
    private Integer confId;

    //业务ID
    private Long bizId;

    //行为对象ID
    private String objectId;

    //行为上下文参数
    private Map<String, String> context;

    //行为发生时间
    private Date behaviorTime;
}
