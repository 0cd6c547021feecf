/*
 * Error codes passed to BusinessException; there is a single constant.
 */
package com.syrizo.common.errorcode;

/**
 * 通用错误码
 */
public enum CommonErrorCode {
    BUSINESS_ERROR
}
