package com.crm.auth.service.client;

import com.crm.auth.domain.enums.IdentityTypeEnum;

/**
 * 第三方认证接口
 */
public interface ThirdPartyAuthClient {

    /**
     * 策略对应的身份类型
     */
    IdentityTypeEnum getType();

    /**
     * 根据授权码获取第三方用户信息
     *
     * @param authCode 授权码（前端 SDK 获取）
     * @return 第三方用户信息
     */
    ThirdPartyUserInfo getUserInfo(String authCode);

    /**
     * 判断第三方用户是否属于 CRM 所在组织，默认直接准入
     * <ul>
     *   <li>dingtalk：拿 unionId → 服务端获取企业级 token → 调 {@code /topapi/user/getbyunionid}
     *       返回 errcode 0 准入；60121 不准入；其他错误码 / 接口异常 抛 BusinessErrorException</li>
     * </ul>
     *
     * @param thirdUser 第三方用户信息（含 unionId）
     * @return true=准入（在组织通讯录）；false=不准入（不在组织）
     */
    default boolean isOrgMember(ThirdPartyUserInfo thirdUser) {
        return true;
    }
}
