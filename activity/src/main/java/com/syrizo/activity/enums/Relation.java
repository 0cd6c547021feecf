/*
 * Rule combinators with integer codes read via getType: or is 1, and is 2.
 */
package com.syrizo.activity.enums;

/**
 *  规则间关系
 */
public enum Relation {

    or(1),

    and(2);

    private int type;

    public int getType() {
        return type;
    }

    Relation(int type) {
        this.type = type;
    }
}
