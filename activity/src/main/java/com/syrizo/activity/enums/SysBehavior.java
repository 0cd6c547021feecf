/*
 * Built-in node kinds, each pairing a numeric id with a field name; TIME_OUT is id 1 with field
 * timeOut, and no reverse lookup exists.
 */
package com.syrizo.activity.enums;

/**
 * 系统内置节点类型
 */
public enum SysBehavior {

    TIME_OUT(1, "timeOut");

    private int id;
    private String field;

    public int getId() {
        return id;
    }

    public String getField() {
        return field;
    }

    SysBehavior(int id, String field) {
        this.id = id;
        this.field = field;
    }
}
