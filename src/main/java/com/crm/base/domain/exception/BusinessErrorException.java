/*
 * Unchecked exception that carries a numeric business code alongside its message, read back
 * through the generated getter.
 */
package com.crm.base.domain.exception;

import lombok.Getter;

/**
 * 业务异常：携带业务错误码，由全局异常处理转为 Result
 */
@Getter
public class BusinessErrorException extends RuntimeException {

    private final int code;

    public BusinessErrorException(int code, String message) {
        super(message);
        this.code = code;
    }
}
