/*
 * Integer codes read via getType, unrepeatable 0 and repeatable 1; no lookup from code back to
 * constant is provided.
 */
package com.syrizo.activity.enums;

/**
 * 主图是否运行重复遍历  0:不允许重复 1:允许重复
 */
public enum RepeatableEnum {

    unrepeatable(0),

    repeatable(1);

    private int type;

    public int getType() {
        return type;
    }

    RepeatableEnum(int type) {
        this.type = type;
    }
}
