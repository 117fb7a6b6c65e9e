/*
 * Stores third-party identities and links each one to a local user id. Login first looks up an
 * identity by platform type plus union id; when none exists, it binds a new one to the matched or
 * newly created user.
 */
package com.crm.auth.service.impl;

import com.crm.auth.domain.entity.AuthIdentity;
import com.crm.auth.domain.enums.IdentityTypeEnum;
import com.crm.auth.mapper.AuthIdentityMapper;
import com.crm.auth.service.IAuthIdentityService;
import com.crm.auth.service.client.ThirdPartyUserInfo;
import com.crm.base.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class AuthIdentityServiceImpl extends BaseServiceImpl<AuthIdentityMapper, AuthIdentity> implements IAuthIdentityService {

    @Override
    public AuthIdentity getByTypeAndUnionId(IdentityTypeEnum identityType, String unionId) {
        // MyBatis-Plus one() fails when more than one row matches, so each type and union id pair
        // must stay unique.
        return lambdaQuery()
                .eq(AuthIdentity::getIdentityType, identityType.getValue())
                .eq(AuthIdentity::getUnionId, unionId)
                .one();
    }

    @Override
    public AuthIdentity bind(Long userId, IdentityTypeEnum identityType, ThirdPartyUserInfo thirdUser) {
        // Only the platform ids and the mobile are copied; nickname, avatar and email go on the
        // user row instead.
        AuthIdentity identity = new AuthIdentity();
        identity.setUserId(userId);
        identity.setIdentityType(identityType.getValue());
        identity.setUnionId(thirdUser.getUnionId());
        identity.setOpenId(thirdUser.getOpenId());
        identity.setMobile(thirdUser.getMobile());
        save(identity);
        return identity;
    }
}
