/*
 * Role service with no methods of its own; all role persistence comes from the generic base
 * service.
 */
package com.crm.auth.service.impl;

import com.crm.auth.domain.entity.SysRole;
import com.crm.auth.mapper.SysRoleMapper;
import com.crm.auth.service.ISysRoleService;
import com.crm.base.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class SysRoleServiceImpl extends BaseServiceImpl<SysRoleMapper, SysRole> implements ISysRoleService {
}
