/*
 * Maps each activity mode to an integer code and resolves codes back to modes through a lookup
 * table built once when the enum initializes.
 */
package com.syrizo.activity.enums;

import com.google.common.collect.ImmutableMap;
import com.syrizo.common.enums.EnumService;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum ActivityMode implements EnumService{
    SINGLE(0, "同一时刻对象只能存在单流程"),

    MULTI(1, "同一时刻对象多流程")
    ;

    private Integer value;
    private String desc;

    ActivityMode(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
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
     * Built after the constants exist; Collectors.toMap throws on a repeated code, so two modes
     * sharing a value would fail class initialization.
     */
    private static Map<Integer, ActivityMode> cache = ImmutableMap.copyOf(Arrays.stream(ActivityMode.class.getEnumConstants())
            .collect(Collectors.toMap(ActivityMode::getValue, Function.identity())));

    /**
     * A code with no mode, such as 2, also yields null.
     */
    public static ActivityMode getByValue(Integer value) {
        if(value == null) {
            return null;
        }

        return cache.get(value);
    }
}
