/*
 * Request form of a behavior or operation conf. contextFields is a list here, while the conf
 * entities store contextFields as a single String.
 */
package com.syrizo.activity.sal.dto.req;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 行为或操作配置
 */
@Data
public class ConfDto implements Serializable {
    private static final long serialVersionUID = -4622339461003478217L;
    private Integer id;
    /**
     * 上下文字段
     */
    private List<String> contextFields;
    /**
     * 是否系统内置 0否 1是
     */
    private int system;
    private String remark;
}
