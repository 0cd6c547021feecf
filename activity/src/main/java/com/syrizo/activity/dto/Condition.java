package com.syrizo.activity.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Behavior config and behavior ID that a list of expressions is checked against.
 */
@Data
public class Condition implements Serializable {
    private static final long serialVersionUID = 4436097531958470735L;

    private int behaviorConfId;
    private long behaviorId;
    private List<Expression> exps;
}
