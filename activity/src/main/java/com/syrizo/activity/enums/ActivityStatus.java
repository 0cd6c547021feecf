/*
 * Lifecycle states of an activity, each holding a byte code from 0 to 5 in declaration order, with
 * no reverse lookup from code to state.
 */
package com.syrizo.activity.enums;

/**
 * Activity状态
 */
public enum ActivityStatus {
    wait((byte) 0),

    processing((byte) 1),

    finished((byte) 2),

    expired((byte) 3),

    forbbiden((byte) 4),

    delete((byte) 5);

    private byte status;

    public byte getStatus() {
        return status;
    }

    ActivityStatus(byte status) {
        this.status = status;
    }
}
