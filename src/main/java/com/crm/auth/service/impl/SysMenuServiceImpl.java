/*
 * Looks up which menu ids a role has been granted by reading its role-menu link rows; the usual
 * menu create, read, update and delete come from the generic base service.
 */
package com.crm.auth.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.crm.auth.domain.entity.SysMenu;
import com.crm.auth.domain.entity.SysRoleMenu;
import com.crm.auth.mapper.SysMenuMapper;
import com.crm.auth.mapper.SysRoleMenuMapper;
import com.crm.auth.service.ISysMenuService;
import com.crm.base.service.impl.BaseServiceImpl;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SysMenuServiceImpl extends BaseServiceImpl<SysMenuMapper, SysMenu> implements ISysMenuService {

    private final SysRoleMenuMapper sysRoleMenuMapper;

    @Override
    public List<Long> getMenuIdsByRoleId(Long roleId) {
        List<SysRoleMenu> list = sysRoleMenuMapper.selectList(
                new LambdaQueryWrapper<SysRoleMenu>()
                        .eq(SysRoleMenu::getRoleId, roleId));
        // A role with no link rows gets an empty list rather than null.
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        // Produces one menu id per link row, in the order the rows were returned, with no removal
        // of duplicates.
        return list.stream()
                .map(SysRoleMenu::getMenuId)
                .collect(Collectors.toList());
    }
}
