/*
 * MyBatis mapper for AuthIdentity that inherits its methods from CrmBaseMapper and declares none.
 */
package com.crm.auth.mapper;

import com.crm.auth.domain.entity.AuthIdentity;
import com.crm.base.mapper.CrmBaseMapper;

public interface AuthIdentityMapper extends CrmBaseMapper<AuthIdentity> {
}
