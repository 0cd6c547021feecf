/*
 * Module identifiers with an integer code and label via EnumService; only op, code 1, exists, and
 * get maps codes back to it.
 */
package com.syrizo.activity.enums;

import com.syrizo.common.enums.EnumService;

import java.util.HashMap;
import java.util.Map;

public enum ModuleEnum implements EnumService {
    op(1, "操作");


    int id;
    String name;

    ModuleEnum(int id, String name) {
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
     * Populated in the static block; get returns null for any code other than 1.
     */
    private static final Map<Integer, ModuleEnum> cache = new HashMap<>();

    static {
        for (ModuleEnum item : values()) {
            cache.put(item.getValue(), item);
        }
    }

    public static ModuleEnum get(int id) {
        return cache.get(id);
    }
}
