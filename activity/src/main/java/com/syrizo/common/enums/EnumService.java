/*
 * Lets enums expose an int code and a description through one shared interface.
 */
package com.syrizo.common.enums;

/**
 * 带编码和描述的枚举
 */
public interface EnumService {
    int getValue();

    String getDesc();
}
