/*
 * Login state passed to the token service when a token is issued and returned when one is
 * verified; the filter turns it into the authenticated principal and its authorities.
 */
package com.crm.auth.security;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 登录态：按 token 的 jti 存于 Redis
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuthLoginUser implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 用户ID */
    private Long userId;

    /** 登录时的角色编码，作为请求的权限 */
    private List<String> roles;
}
