/*
 * Distinguishes the sending side from the receiving side, exposing codes 1 and 2 with labels
 * through EnumService and resolving codes back with get.
 */
package com.syrizo.activity.enums;

import com.google.common.collect.Maps;
import com.syrizo.common.enums.EnumService;

import java.util.Map;

/**
 * 发送方还是接收方枚举
 */
public enum SendOrReceiveEnum implements EnumService {

    sender(1, "发送方"),

    receiver(2, "接收方");

    int value;
    String desc;

    SendOrReceiveEnum(int value, String desc) {
        this.desc = desc;
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    /**
     * Filled in the static block below; any code other than 1 or 2 yields null from get.
     */
    private static final Map<Integer, SendOrReceiveEnum> cache = Maps.newHashMap();

    static {
        for (SendOrReceiveEnum item : values()) {
            cache.put(item.getValue(), item);
        }
    }

    public static SendOrReceiveEnum get(int value) {
        return cache.get(value);
    }
}
