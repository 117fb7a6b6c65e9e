package com.crm.auth.service;

import com.crm.auth.domain.entity.AuthIdentity;
import com.crm.auth.domain.enums.IdentityTypeEnum;
import com.crm.auth.service.client.ThirdPartyUserInfo;
import com.crm.base.service.IBaseService;

/**
 * 认证身份凭证服务接口
 */
public interface IAuthIdentityService extends IBaseService<AuthIdentity> {

    /**
     * 按身份类型 + 第三方唯一标识（unionId）查询凭证
     *
     * @param identityType 身份类型
     * @param unionId      第三方用户唯一标识
     * @return 凭证，未命中返回 null
     */
    AuthIdentity getByTypeAndUnionId(IdentityTypeEnum identityType, String unionId);

    /**
     * 将第三方身份绑定到已有用户
     *
     * @param userId       已存在的用户 ID
     * @param identityType 身份类型
     * @param thirdUser    第三方用户信息
     * @return 绑定后的凭证
     */
    AuthIdentity bind(Long userId, IdentityTypeEnum identityType, ThirdPartyUserInfo thirdUser);

}
