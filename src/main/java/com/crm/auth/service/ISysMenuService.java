package com.crm.auth.service;

import com.crm.auth.domain.entity.SysMenu;
import com.crm.base.service.IBaseService;

import java.util.List;

/**
 * 菜单服务接口
 */
public interface ISysMenuService extends IBaseService<SysMenu> {

    /**
     * 获取指定角色绑定的菜单 ID 列表
     *
     * @param roleId 角色 ID
     * @return 菜单 ID 列表
     */
    List<Long> getMenuIdsByRoleId(Long roleId);

}
