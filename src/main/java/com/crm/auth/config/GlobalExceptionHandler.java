/*
 * Catches business exceptions and request-body validation failures thrown by any controller and
 * returns them as a Result failure body, not an error response. Each handler builds that body from
 * the exception's own code and message.
 */
package com.crm.auth.config;

import com.crm.base.domain.exception.BusinessErrorException;
import com.crm.base.domain.result.Result;
import com.crm.base.domain.result.ResultCodeEnum;

import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 全局异常处理：业务异常与参数校验失败统一返回 Result
 */
@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(BusinessErrorException.class)
    public Result<Void> handleBusinessError(BusinessErrorException e) {
        // Logged at info level; the exception's code and message go to the client unchanged.
        log.info("业务异常 code={}, msg={}", e.getCode(), e.getMessage());
        return Result.fail(e.getCode(), e.getMessage());
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public Result<Void> handleNotValid(MethodArgumentNotValidException e) {
        // Only the first field error is reported; when there is none, the generic parameter-error
        // message is used instead.
        FieldError error = e.getBindingResult().getFieldError();
        return Result.fail(ResultCodeEnum.PARAM_ERROR,
                error != null ? error.getDefaultMessage() : ResultCodeEnum.PARAM_ERROR.getMsg());
    }
}
