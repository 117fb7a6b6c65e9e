/*
 * Reads the current user id from Spring Security's context, treating the authentication name as
 * that id.
 */
package com.crm.base.security;

import com.crm.base.domain.exception.BusinessErrorException;
import com.crm.base.domain.result.ResultCodeEnum;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 安全上下文工具
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * 当前登录用户 ID（认证名即用户 ID）
     *
     * @throws BusinessErrorException 未登录
     */
    public static String getRequiredUserId() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // An anonymous token still counts as not logged in, so both it and a missing
        // authentication raise USER_NOT_FIND's 401 code with a message asking to log in again.
        if (auth == null || auth instanceof AnonymousAuthenticationToken) {
            throw new BusinessErrorException(ResultCodeEnum.USER_NOT_FIND.getCode(), "未登录或登录已过期，请重新登录");
        }
        return auth.getName();
    }
}
