/*
 * MyBatis mapper for AuthUser that inherits its methods from CrmBaseMapper and declares none.
 */
package com.crm.auth.mapper;

import com.crm.auth.domain.entity.AuthUser;
import com.crm.base.mapper.CrmBaseMapper;

public interface AuthUserMapper extends CrmBaseMapper<AuthUser> {
}
