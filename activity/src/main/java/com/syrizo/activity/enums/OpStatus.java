/*
 * Operation states with integer codes read via getStatus: waiting 0, sucess 1, faild 2.
 */
package com.syrizo.activity.enums;

public enum OpStatus {
    waiting(0),

    sucess(1),

    faild(2);

    private int status;

    public int getStatus() {
        return status;
    }

    OpStatus(int status) {
        this.status = status;
    }
}
