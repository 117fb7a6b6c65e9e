/*
 * Runs once per request ahead of the controllers. It reads the Authorization header and asks the
 * token service to verify the token; on success it fills the Spring Security context and the
 * thread-bound data visibility scope. Roles come from the state saved at login, while the scope is
 * computed fresh from the permission service on every request. The visibility context is cleared
 * after the chain finishes, so a pooled thread does not carry one user's scope into the next
 * request.
 */
package com.crm.auth.security;

import cn.hutool.core.util.StrUtil;

import com.crm.auth.constant.AuthConstants;
import com.crm.auth.service.impl.PermissionServiceImpl;
import com.crm.base.security.DataVisibilityContext;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Token 认证过滤器：校验 Bearer token，认证名为用户 ID、权限为角色编码，并设置本次请求的数据可见范围。
 * 无 token / token 无效时不设认证，由安全链返回 401。
 */
@Component
@RequiredArgsConstructor
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private final TokenService tokenService;
    private final PermissionServiceImpl permissionService;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String header = request.getHeader(AuthConstants.TOKEN_HEADER);
        // Hutool's startWith tolerates a null header, so a request without Authorization goes
        // straight to the chain unauthenticated.
        if (StrUtil.startWith(header, AuthConstants.TOKEN_PREFIX)) {
            AuthLoginUser loginUser = tokenService.verifyToken(header.substring(AuthConstants.TOKEN_PREFIX.length()));
            if (loginUser != null) {
                // The principal is the user id as a string; AuthServiceImpl parses it back with
                // Long.valueOf.
                UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
                        String.valueOf(loginUser.getUserId()), null,
                        loginUser.getRoles().stream().map(SimpleGrantedAuthority::new).toList());
                SecurityContextHolder.getContext().setAuthentication(authentication);
                // Set only when the token verifies. The scope is read from current role and
                // department rows, so a data-scope change applies on the next request, unlike the
                // authorities, which stay as they were at login.
                DataVisibilityContext.set(permissionService.getVisibilityScope(loginUser.getUserId()));
            }
        }
        try {
            chain.doFilter(request, response);
        } finally {
            // Cleared in finally so the value is removed even when the chain throws.
            DataVisibilityContext.clear();
        }
    }
}
