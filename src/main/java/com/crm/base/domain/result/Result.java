/*
 * Uniform response envelope of code, message and data; the success factories take code and message
 * from SUCCESS, and every fail variant ends in fail(int, String), which leaves data null.
 */
package com.crm.base.domain.result;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 统一响应体
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Result<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String msg;
    private T data;

    public static <T> Result<T> success() {
        return success(null);
    }

    public static <T> Result<T> success(T data) {
        return new Result<>(ResultCodeEnum.SUCCESS.getCode(), ResultCodeEnum.SUCCESS.getMsg(), data);
    }

    public static <T> Result<T> fail(ResultCodeEnum codeEnum) {
        return fail(codeEnum.getCode(), codeEnum.getMsg());
    }

    /**
     * Keeps the enum's code but replaces its default message with one specific to the caller.
     */
    public static <T> Result<T> fail(ResultCodeEnum codeEnum, String msg) {
        return fail(codeEnum.getCode(), msg);
    }

    public static <T> Result<T> fail(int code, String msg) {
        return new Result<>(code, msg, null);
    }
}
