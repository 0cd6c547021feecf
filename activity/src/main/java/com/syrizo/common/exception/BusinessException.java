/*
 * Unchecked exception for business failures, built from an error code and a message.
 */
package com.syrizo.common.exception;

import com.syrizo.common.errorcode.CommonErrorCode;

/**
 * 业务异常，不受检
 */
public class BusinessException extends RuntimeException {
    private static final long serialVersionUID = 6398117379874390442L;

    /**
     * The error code is not stored, so handlers can read only the message.
     */
    public BusinessException(CommonErrorCode errorCode, String message) {
        super(message);
    }
}
