/*
 * Outcome of a message send, exposed as an integer code and label through EnumService, with a
 * static lookup from code back to constant.
 */
package com.syrizo.activity.enums;

import com.syrizo.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum MessageSendStatus implements EnumService {

    FAIL(0, "发送失败"),

    SUCCESS(1, "发送成功");

    private int id;

    private String name;

    MessageSendStatus(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getValue() {
        return id;
    }

    @Override
    public String getDesc() {
        return name;
    }

    /**
     * Filled once during class initialization and only read afterwards; get returns null for codes
     * other than 0 and 1.
     */
    private static final Map<Integer, MessageSendStatus> cache = new HashMap<>();

    static {
        for (MessageSendStatus item : values()) {
            cache.put(item.getValue(), item);
        }
    }

    public static MessageSendStatus get(int id) {
        return cache.get(id);
    }

}
