/*
 * Exposes login, logout and current-user endpoints under /api/auth, delegates each one to the auth
 * service and wraps the result in Result. Login turns the path segment into an identity type
 * before the service runs. Logout strips the Bearer prefix, so the service receives the bare
 * token. The current-user call takes no parameters because the user comes from the security
 * context that the token filter fills.
 */
package com.crm.auth.controller;

import cn.hutool.core.util.StrUtil;

import com.crm.auth.constant.AuthConstants;
import com.crm.auth.domain.dto.LoginResultDTO;
import com.crm.auth.domain.dto.UserInfoDTO;
import com.crm.auth.domain.enums.IdentityTypeEnum;
import com.crm.auth.domain.param.LoginParam;
import com.crm.auth.service.IAuthService;
import com.crm.base.domain.enums.HasValueEnum;
import com.crm.base.domain.exception.BusinessErrorException;
import com.crm.base.domain.result.Result;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/auth")
@RequiredArgsConstructor
public class AuthController {

    private final IAuthService authService;

    /**
     * 第三方授权码登录
     *
     * @param type 身份类型 dingtalk / wecom，不区分大小写
     */
    @PostMapping("/login/{type}")
    public Result<LoginResultDTO> login(@PathVariable String type, @Valid @RequestBody LoginParam param) {
        // HasValueEnum.of returns null for a value that matches no identity type, for example
        // /login/foo. That case becomes a business error here and never reaches the service.
        IdentityTypeEnum identityType = HasValueEnum.of(IdentityTypeEnum.class, type);
        if (identityType == null) {
            throw new BusinessErrorException(AuthConstants.CODE_UNSUPPORTED_LOGIN_TYPE,
                    String.format("暂不支持的登录方式：%s", type));
        }
        return Result.success(authService.login(identityType, param.getAuthCode()));
    }

    @PostMapping("/logout")
    public Result<Void> logout(@RequestHeader(AuthConstants.TOKEN_HEADER) String authorization) {
        // Hutool's removePrefix returns the header unchanged when the prefix is absent, so a
        // malformed header reaches logout as-is.
        authService.logout(StrUtil.removePrefix(authorization, AuthConstants.TOKEN_PREFIX));
        return Result.success();
    }

    @GetMapping("/me")
    public Result<UserInfoDTO> me() {
        // The user is read from the authentication that the token filter set, not from any request
        // parameter.
        return Result.success(authService.getCurrentUserInfo());
    }
}
