/*
 * Implements third-party login, logout and the current-user lookup. Login runs in one transaction,
 * so a failure at any later step rolls back the new user, the identity link and the login-time
 * update together. Role codes are read from the permission service; at login they go into the
 * token, and both login and the current-user call return them in the profile built by toUserInfo.
 */
package com.crm.auth.service.impl;

import com.crm.auth.constant.AuthConstants;
import com.crm.auth.domain.dto.LoginResultDTO;
import com.crm.auth.domain.dto.UserInfoDTO;
import com.crm.auth.domain.entity.AuthIdentity;
import com.crm.auth.domain.entity.AuthUser;
import com.crm.auth.domain.entity.SysDept;
import com.crm.auth.domain.entity.SysRole;
import com.crm.auth.domain.enums.IdentityTypeEnum;
import com.crm.auth.security.AuthLoginUser;
import com.crm.auth.security.TokenService;
import com.crm.auth.service.IAuthIdentityService;
import com.crm.auth.service.IAuthService;
import com.crm.auth.service.IAuthUserService;
import com.crm.auth.service.ISysDeptService;
import com.crm.auth.service.client.ThirdPartyAuthClient;
import com.crm.auth.service.client.ThirdPartyAuthClientFactory;
import com.crm.auth.service.client.ThirdPartyUserInfo;
import com.crm.base.domain.exception.BusinessErrorException;
import com.crm.base.domain.result.ResultCodeEnum;
import com.crm.base.security.SecurityUtils;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class AuthServiceImpl implements IAuthService {

    private final ThirdPartyAuthClientFactory thirdPartyAuthClientFactory;
    private final IAuthIdentityService authIdentityService;
    private final IAuthUserService authUserService;
    private final ISysDeptService sysDeptService;
    private final PermissionServiceImpl permissionService;
    private final TokenService tokenService;

    /**
     * 授权码换第三方用户 → 组织准入 → 已绑定用户 / 同手机号用户绑定 / 新建用户绑定 → 签发 token
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public LoginResultDTO login(IdentityTypeEnum identityType, String authCode) {
        // The factory picks the platform client for the type, and getUserInfo exchanges the
        // authorization code for the platform user data.
        ThirdPartyAuthClient client = thirdPartyAuthClientFactory.getClient(identityType);
        ThirdPartyUserInfo thirdUser = client.getUserInfo(authCode);
        // Membership is checked before any local row is written, so a non-member never gets a user
        // or identity record.
        if (!client.isOrgMember(thirdUser)) {
            throw new BusinessErrorException(AuthConstants.CODE_NOT_ORG_MEMBER, "您不在本组织通讯录中，无法登录");
        }
        AuthUser user = findOrCreateUser(identityType, thirdUser);
        // This check runs after findOrCreateUser, so an identity may already be bound for a
        // disabled user; the thrown exception rolls that insert back under rollbackFor =
        // Exception.
        if (Boolean.FALSE.equals(user.getEnabled())) {
            throw new BusinessErrorException(AuthConstants.CODE_USER_DISABLED, "账号已禁用，请联系管理员");
        }
        // Written before the token is issued; if token creation throws, the transaction rolls this
        // update back.
        user.setLastLoginTime(LocalDateTime.now());
        authUserService.updateById(user);

        // Role codes are read once and used both for the token's authorities and for the returned
        // profile, so the two match at login time.
        List<String> roles = getRoleCodes(user.getId());
        String token = tokenService.createToken(new AuthLoginUser(user.getId(), roles));
        return new LoginResultDTO(token, toUserInfo(user, roles));
    }

    private AuthUser findOrCreateUser(IdentityTypeEnum identityType, ThirdPartyUserInfo thirdUser) {
        // Matching order: an existing identity first, then a user with the same mobile, then a
        // brand-new user.
        AuthIdentity identity = authIdentityService.getByTypeAndUnionId(identityType, thirdUser.getUnionId());
        if (identity != null) {
            // Returns without binding again, because this identity is already linked.
            return authUserService.getById(identity.getUserId());
        }
        // Reached only for an unseen platform identity. A user found by mobile, for instance one
        // who logged in earlier through another identity type, gets a second identity linked
        // rather than a duplicate user.
        AuthUser user = authUserService.getByMobile(thirdUser.getMobile());
        if (user == null) {
            // 新用户：在职、无角色、无部门，待管理员分配
            user = new AuthUser();
            user.setName(thirdUser.getNick());
            user.setAvatar(thirdUser.getAvatar());
            user.setMobile(thirdUser.getMobile());
            user.setEmail(thirdUser.getEmail());
            user.setEnabled(true);
            user.setEmploymentStatus(AuthConstants.EMPLOYMENT_ACTIVE);
            authUserService.save(user);
        }
        // Runs for both the mobile-matched and the new user; MyBatis-Plus save has already filled
        // the new user's id that the link needs.
        authIdentityService.bind(user.getId(), identityType, thirdUser);
        return user;
    }

    @Override
    public void logout(String token) {
        // The controller has already stripped the Bearer prefix, so this is the bare token.
        tokenService.removeToken(token);
    }

    @Override
    public UserInfoDTO getCurrentUserInfo() {
        // The token filter sets the principal name to the user id as a string, hence the parse.
        Long userId = Long.valueOf(SecurityUtils.getRequiredUserId());
        AuthUser user = authUserService.getById(userId);
        // The token can still be valid after the user row is gone; that case becomes a
        // USER_NOT_FIND business error.
        if (user == null) {
            throw new BusinessErrorException(ResultCodeEnum.USER_NOT_FIND.getCode(), ResultCodeEnum.USER_NOT_FIND.getMsg());
        }
        List<String> roles = getRoleCodes(userId);
        return toUserInfo(user, roles);
    }

    private List<String> getRoleCodes(Long userId) {
        // Codes come from current role links, not from the token, so the current-user profile
        // shows role changes immediately.
        return permissionService.getRoles(userId).stream().map(SysRole::getRoleCode).toList();
    }

    private UserInfoDTO toUserInfo(AuthUser user, List<String> roles) {
        UserInfoDTO info = new UserInfoDTO();
        info.setId(user.getId());
        info.setName(user.getName());
        info.setAvatar(user.getAvatar());
        info.setMobile(user.getMobile());
        info.setDeptId(user.getDeptId());
        // Only the primary department is named; a department id with no row gives a null name
        // rather than an error.
        if (user.getDeptId() != null) {
            SysDept dept = sysDeptService.getById(user.getDeptId());
            info.setDeptName(dept != null ? dept.getDeptName() : null);
        }
        info.setRoles(roles);
        return info;
    }
}
