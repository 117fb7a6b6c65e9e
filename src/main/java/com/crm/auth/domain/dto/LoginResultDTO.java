/*
 * Response of a successful login: the issued token and the profile built from the same role codes
 * that were put into the token.
 */
package com.crm.auth.domain.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LoginResultDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Later requests send this value after the Bearer prefix, and the token filter verifies it.
     */
    @Schema(description = "登录令牌，请求头 Authorization: Bearer {token}")
    private String token;

    @Schema(description = "用户信息")
    private UserInfoDTO userInfo;
}
