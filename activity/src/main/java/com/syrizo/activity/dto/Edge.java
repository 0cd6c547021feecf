package com.syrizo.activity.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Transition from one node to another; the conditions are combined according to conditionRelation.
 */
@Data
public class Edge implements Serializable {

    private static final long serialVersionUID = 1158564875432377597L;

    private int fromNodeId;

    private int toNodeId;

    private int conditionRelation;

    private List<Condition> conditions;

    /**
     * Filled with the conditions and behaviors that met them, separate from the configured
     * conditions.
     */
    private List<Condition> matchConditions; // 命中的条件

    private List<Behavior> matchBehaviors; // 命中条件满足的行为

}
