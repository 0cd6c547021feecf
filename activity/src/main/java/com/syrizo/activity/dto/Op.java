/*
 * Serializable operation attached to a Node, holding a configuration id, a string context map and
 * a time, with Lombok-generated accessors.
 */
package com.syrizo.activity.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import lombok.Data;

@Data
public class Op implements Serializable {

    private static final long serialVersionUID = -5796820221025894111L;
    /**
     * 配置id
     */
    private int confId;
    /**
     * 上下文内容
     */
    private Map<String, String> context;
    
    private Date opTime;
}
