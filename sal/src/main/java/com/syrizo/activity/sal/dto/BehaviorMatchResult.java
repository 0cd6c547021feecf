/*
 * Serializable record of a matched from and to id together with the Node they matched; Lombok
 * generates its accessors.
 */
package com.syrizo.activity.sal.dto;

import com.syrizo.activity.dto.Node;
import lombok.Data;

import java.io.Serializable;

@Data
public class BehaviorMatchResult implements Serializable {
    private static final long serialVersionUID = 1765889550510870826L;
    /**
     * 匹配的关系
     */
    private int fromId;
    private int toId;

    /**
     * 匹配到的节点
     */
    private Node node;
}
