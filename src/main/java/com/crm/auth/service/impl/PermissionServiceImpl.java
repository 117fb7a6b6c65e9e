/*
 * Derives a user's effective permissions (role rows, a menu tree and a data visibility scope) from
 * the link tables. Every method starts from the user's role ids in sys_user_role, so removing
 * those links removes roles, menus and visibility at once. The token filter calls
 * getVisibilityScope on each authenticated request, and the auth service uses getRoles for role
 * codes. Each such call reads the database; only the department subtree expansion goes through
 * DeptTreeCache.
 */
package com.crm.auth.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.crm.auth.domain.entity.AuthUser;
import com.crm.auth.domain.entity.SysMenu;
import com.crm.auth.domain.entity.SysRole;
import com.crm.auth.domain.entity.SysRoleMenu;
import com.crm.auth.domain.entity.SysUserDept;
import com.crm.auth.domain.entity.SysUserRole;
import com.crm.auth.domain.enums.DataScopeEnum;
import com.crm.auth.mapper.AuthUserMapper;
import com.crm.auth.mapper.SysMenuMapper;
import com.crm.auth.mapper.SysRoleMapper;
import com.crm.auth.mapper.SysRoleMenuMapper;
import com.crm.auth.mapper.SysUserDeptMapper;
import com.crm.auth.mapper.SysUserRoleMapper;
import com.crm.auth.service.DeptTreeCache;
import com.crm.base.domain.enums.HasValueEnum;
import com.crm.base.security.VisibilityScope;
import com.crm.base.utils.TreeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 权限服务：用户的角色、菜单树与数据可见范围
 */
@Service
@RequiredArgsConstructor
public class PermissionServiceImpl {

    private final SysUserRoleMapper sysUserRoleMapper;
    private final SysRoleMapper sysRoleMapper;
    private final SysRoleMenuMapper sysRoleMenuMapper;
    private final SysMenuMapper sysMenuMapper;
    private final AuthUserMapper authUserMapper;
    private final SysUserDeptMapper sysUserDeptMapper;
    private final DeptTreeCache deptTreeCache;

    /**
     * 用户角色（经 sys_user_role）
     */
    public List<SysRole> getRoles(Long userId) {
        List<Long> roleIds = getRoleIds(userId);
        // Returns early so an empty IN list never reaches the mapper.
        if (roleIds.isEmpty()) {
            return Collections.emptyList();
        }
        return sysRoleMapper.selectList(new LambdaQueryWrapper<SysRole>().in(SysRole::getId, roleIds));
    }

    /**
     * 用户菜单树：其全部角色绑定的菜单去重，按 sort 排序后组装
     */
    public List<SysMenu> getMenuTree(Long userId) {
        List<Long> roleIds = getRoleIds(userId);
        if (roleIds.isEmpty()) {
            return Collections.emptyList();
        }
        // distinct() keeps a menu granted by several roles from appearing twice.
        List<Long> menuIds = sysRoleMenuMapper.selectList(
                        new LambdaQueryWrapper<SysRoleMenu>().in(SysRoleMenu::getRoleId, roleIds))
                .stream().map(SysRoleMenu::getMenuId).distinct().toList();
        if (menuIds.isEmpty()) {
            return Collections.emptyList();
        }
        // Rows are loaded in ascending sort order, then handed to the tree builder.
        List<SysMenu> menus = sysMenuMapper.selectList(new LambdaQueryWrapper<SysMenu>()
                .in(SysMenu::getId, menuIds)
                .orderByAsc(SysMenu::getSort));
        // Children are attached through setChildren, with each row linked to its parent by id and
        // parentId.
        return TreeUtils.buildTree(menus, SysMenu::getId, SysMenu::getParentId, SysMenu::setChildren);
    }

    /**
     * 用户数据可见范围：多角色取最宽者；无角色、自定义（本服务不维护自定义部门）或无部门时不可见
     */
    public VisibilityScope getVisibilityScope(Long userId) {
        // SELF(1) → DEPT(2) → DEPT_AND_CHILD(3) → ALL(4) 依次放宽
        DataScopeEnum widest = getRoles(userId).stream()
                .map(role -> HasValueEnum.of(DataScopeEnum.class, role.getDataScope()))
                .filter(scope -> scope != null && scope != DataScopeEnum.CUSTOM)
                .max(Comparator.comparing(DataScopeEnum::getValue))
                .orElse(DataScopeEnum.CUSTOM);
        // Worked case: roles with scopes 1 and 3 give DEPT_AND_CHILD. Only when every role is
        // custom or has an unknown value, or there are no roles, does the CUSTOM fallback remain,
        // and that yields no visibility.
        return switch (widest) {
            case ALL -> VisibilityScope.ALL_VISIBLE;
            // Own records only: the scope carries the user id and no departments.
            case SELF -> new VisibilityScope(VisibilityScope.Kind.OWNER, userId, List.of());
            case DEPT, DEPT_AND_CHILD -> {
                // Primary plus part-time departments; DEPT uses this list as it stands.
                List<Long> deptIds = getUserDeptIds(userId);
                if (widest == DataScopeEnum.DEPT_AND_CHILD) {
                    // Adds the descendants of each assigned department.
                    deptIds = deptTreeCache.expandWithChildren(deptIds);
                }
                // A user whose role is department-based but who has no department sees nothing
                // rather than everything.
                yield deptIds.isEmpty() ? VisibilityScope.NONE_VISIBLE
                        : new VisibilityScope(VisibilityScope.Kind.DEPARTMENTS, null, deptIds);
            }
            case CUSTOM -> VisibilityScope.NONE_VISIBLE;
        };
    }

    private List<Long> getRoleIds(Long userId) {
        // Duplicate links give duplicate ids, which only repeat values in the later IN lists.
        return sysUserRoleMapper.selectList(new LambdaQueryWrapper<SysUserRole>().eq(SysUserRole::getUserId, userId))
                .stream().map(SysUserRole::getRoleId).toList();
    }

    /** 用户主部门 + 兼职部门 */
    private List<Long> getUserDeptIds(Long userId) {
        List<Long> deptIds = new ArrayList<>();
        // A missing user row still falls through to the part-time lookup.
        AuthUser user = authUserMapper.selectById(userId);
        if (user != null && user.getDeptId() != null) {
            deptIds.add(user.getDeptId());
        }
        // The primary department is not excluded here, so it appears twice if it is also linked as
        // part-time.
        sysUserDeptMapper.selectList(new LambdaQueryWrapper<SysUserDept>().eq(SysUserDept::getUserId, userId))
                .forEach(ud -> deptIds.add(ud.getDeptId()));
        return deptIds;
    }
}
