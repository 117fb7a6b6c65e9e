package com.crm.auth.service;

import com.crm.auth.domain.dto.LoginResultDTO;
import com.crm.auth.domain.dto.UserInfoDTO;
import com.crm.auth.domain.enums.IdentityTypeEnum;

/**
 * 统一认证服务接口
 */
public interface IAuthService {

    /**
     * 第三方授权码登录，返回 token 与用户概要
     *
     * @param identityType 身份类型
     * @param authCode     第三方授权码（由前端通过第三方 SDK 获取）
     * @return 登录结果
     */
    LoginResultDTO login(IdentityTypeEnum identityType, String authCode);

    /**
     * 退出登录
     *
     * @param token 登录令牌
     */
    void logout(String token);

    /**
     * 获取当前登录用户信息
     *
     * @return 用户信息
     */
    UserInfoDTO getCurrentUserInfo();

}
