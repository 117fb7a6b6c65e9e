/*
 * Seeds default permission data at startup as a CommandLineRunner. When the role table is empty,
 * it inserts one admin role, a directory menu with three child page menus, and role-menu links
 * that tie the admin role to all four menus. Later rows use getId() of earlier inserts, so each
 * step relies on the mapper filling in the generated id on the entity it was given.
 */
package com.crm.auth.config;

import com.crm.auth.domain.entity.SysMenu;
import com.crm.auth.domain.entity.SysRole;
import com.crm.auth.domain.entity.SysRoleMenu;
import com.crm.auth.domain.enums.DataScopeEnum;
import com.crm.auth.domain.enums.MenuTypeEnum;
import com.crm.auth.mapper.SysMenuMapper;
import com.crm.auth.mapper.SysRoleMapper;
import com.crm.auth.mapper.SysRoleMenuMapper;
import com.crm.auth.mapper.SysUserRoleMapper;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 首次启动初始化默认权限数据（管理员角色 + 基础菜单树）。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DataInitializer implements CommandLineRunner {

    private final SysRoleMapper sysRoleMapper;
    private final SysMenuMapper sysMenuMapper;
    private final SysRoleMenuMapper sysRoleMenuMapper;
    private final SysUserRoleMapper sysUserRoleMapper;

    @Override
    public void run(String... args) {
        // Any existing role, not only the admin role, skips the whole seed. Partially seeded data
        // is therefore never completed on later starts.
        if (sysRoleMapper.selectCount(null) > 0) {
            log.info("权限数据已存在，跳过初始化");
            return;
        }
        log.info("首次启动，初始化默认权限数据...");

        // 1. 管理员角色
        SysRole adminRole = new SysRole();
        adminRole.setRoleName("管理员");
        adminRole.setRoleCode("ROLE_ADMIN");
        adminRole.setDataScope(DataScopeEnum.ALL.getValue());
        adminRole.setSort(0);
        sysRoleMapper.insert(adminRole);

        // 2. 基础菜单树
        SysMenu sysManage = menu("系统管理", 0L, MenuTypeEnum.DIR.getValue(), null, null, 0);
        // The children take sysManage.getId(), which is set only after menu() has inserted the
        // parent, so the parent must be created first.
        SysMenu roleManage = menu("角色管理", sysManage.getId(), MenuTypeEnum.MENU.getValue(), "/system/role", "system/role/index", 1);
        SysMenu menuManage = menu("菜单管理", sysManage.getId(), MenuTypeEnum.MENU.getValue(), "/system/menu", "system/menu/index", 2);
        SysMenu deptManage = menu("部门管理", sysManage.getId(), MenuTypeEnum.MENU.getValue(), "/system/dept", "system/dept/index", 3);

        // 3. 管理员角色绑定全部菜单
        bind(adminRole.getId(), sysManage.getId());
        bind(adminRole.getId(), roleManage.getId());
        bind(adminRole.getId(), menuManage.getId());
        bind(adminRole.getId(), deptManage.getId());

        log.info("默认权限数据初始化完成");
    }

    /**
     * Builds a visible menu, inserts it and returns the same instance, so the caller can read the
     * id produced by the insert.
     */
    private SysMenu menu(String name, Long parentId, int type, String path, String component, int sort) {
        SysMenu m = new SysMenu();
        m.setParentId(parentId);
        m.setMenuName(name);
        m.setMenuType(type);
        m.setPath(path);
        m.setComponent(component);
        m.setSort(sort);
        m.setVisible(true);
        sysMenuMapper.insert(m);
        return m;
    }

    private void bind(Long roleId, Long menuId) {
        SysRoleMenu rm = new SysRoleMenu();
        rm.setRoleId(roleId);
        rm.setMenuId(menuId);
        sysRoleMenuMapper.insert(rm);
    }
}
