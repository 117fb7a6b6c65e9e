package com.crm.auth.service.client;

import lombok.Data;

/**
 * 第三方平台返回的用户信息
 */
@Data
public class ThirdPartyUserInfo {

    /** 平台侧用户唯一标识 */
    private String unionId;

    /** 平台侧应用内标识 */
    private String openId;

    /** 昵称 */
    private String nick;

    /** 头像地址 */
    private String avatar;

    /** 手机号 */
    private String mobile;

    /** 邮箱 */
    private String email;
}
