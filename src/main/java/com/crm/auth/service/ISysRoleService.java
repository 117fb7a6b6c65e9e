package com.crm.auth.service;

import com.crm.auth.domain.entity.SysRole;
import com.crm.base.service.IBaseService;

/**
 * 角色服务接口
 */
public interface ISysRoleService extends IBaseService<SysRole> {

}
