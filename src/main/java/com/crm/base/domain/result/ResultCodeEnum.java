/*
 * Shared response codes, each pairing an HTTP-like number with a default message that Result
 * copies into replies.
 */
package com.crm.base.domain.result;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * 通用响应码
 */
@Getter
@RequiredArgsConstructor
public enum ResultCodeEnum {
    SUCCESS(200, "操作成功"),
    PARAM_ERROR(400, "参数校验失败"),
    USER_NOT_FIND(401, "用户不存在"),
    PERMISSION_DENIED(403, "没有访问权限");

    private final int code;
    private final String msg;
}
