/*
 * Turns Spring Security failures into JSON Result bodies. A missing or expired login becomes HTTP
 * 401 with USER_NOT_FIND and a fixed message, and a denied request becomes 403 with
 * PERMISSION_DENIED. Both paths go through write, which sets the status, the JSON content type and
 * UTF-8 encoding before serializing the result with Hutool.
 */
package com.crm.auth.security;

import cn.hutool.json.JSONUtil;

import com.crm.base.domain.result.Result;
import com.crm.base.domain.result.ResultCodeEnum;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.stereotype.Component;

@Component
public class SecurityExceptionHandlers implements AuthenticationEntryPoint, AccessDeniedHandler {

    @Override
    public void commence(HttpServletRequest request,
                         HttpServletResponse response,
                         AuthenticationException authException) throws IOException {
        write(response, HttpServletResponse.SC_UNAUTHORIZED, Result.fail(ResultCodeEnum.USER_NOT_FIND, "未登录或登录已过期，请重新登录"));
    }

    @Override
    public void handle(HttpServletRequest request,
                       HttpServletResponse response,
                       AccessDeniedException accessDeniedException) throws IOException {
        write(response, HttpServletResponse.SC_FORBIDDEN, Result.fail(ResultCodeEnum.PERMISSION_DENIED));
    }

    private void write(HttpServletResponse response, int status, Result<?> result) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        // The encoding must be set before getWriter is called, because setting it afterwards does
        // not change the writer, and the Chinese message would then not be sent as UTF-8.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(JSONUtil.toJsonStr(result));
    }
}
