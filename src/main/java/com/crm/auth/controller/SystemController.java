/*
 * Provides REST endpoints under /api/system for managing menus, roles and departments, for linking
 * users to roles and departments, and for building the current user's menu tree. Every endpoint
 * that changes data requires the ADMIN role. Save endpoints build a fresh entity from request
 * parameters and pass it to the service's saveOrUpdate, so a missing id inserts a new row and a
 * given id targets that row. Role-menu and user-role links are replaced wholesale: all existing
 * rows for the role or user are deleted, then one row is inserted per id in a comma-separated
 * list. These replacements run in a transaction, so a bad id rolls back the deletion as well.
 * Department assignment, user paging and statistics are handed to the user service.
 */
package com.crm.auth.controller;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.auth.domain.dto.UserListDTO;
import com.crm.auth.domain.dto.UserStatsVO;
import com.crm.auth.domain.entity.SysDept;
import com.crm.auth.domain.entity.SysMenu;
import com.crm.auth.domain.entity.SysRole;
import com.crm.auth.domain.entity.SysRoleMenu;
import com.crm.auth.domain.entity.SysUserRole;
import com.crm.auth.domain.param.UserPageParam;
import com.crm.auth.mapper.SysRoleMenuMapper;
import com.crm.auth.mapper.SysUserRoleMapper;
import com.crm.auth.service.IAuthUserService;
import com.crm.auth.service.ISysDeptService;
import com.crm.auth.service.ISysMenuService;
import com.crm.auth.service.ISysRoleService;
import com.crm.auth.service.impl.PermissionServiceImpl;
import com.crm.base.domain.entity.BaseEntity;
import com.crm.base.domain.result.PageResult;
import com.crm.base.domain.result.Result;
import com.crm.base.security.SecurityUtils;
import com.crm.base.utils.TreeUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/system")
@RequiredArgsConstructor
public class SystemController {

    private final ISysRoleService sysRoleService;
    private final ISysMenuService sysMenuService;
    private final ISysDeptService sysDeptService;
    private final IAuthUserService authUserService;
    /**
     * Injected as the concrete implementation class, not an interface. It is only used to build
     * the per-user menu tree.
     */
    private final PermissionServiceImpl permissionService;
    /**
     * The link-table mappers are used directly, not through a service, by the role deletion and
     * the role-menu and user-role assignment endpoints.
     */
    private final SysRoleMenuMapper sysRoleMenuMapper;
    private final SysUserRoleMapper sysUserRoleMapper;

    @GetMapping("/menus/tree")
    public Result<List<SysMenu>> menuTree() {
        // The caller's own id is resolved and converted to Long. Each user gets a menu tree built
        // for them rather than the full menu list.
        Long userId = Long.valueOf(SecurityUtils.getRequiredUserId());
        return Result.success(permissionService.getMenuTree(userId));
    }

    @PreAuthorize("hasRole('ADMIN')")
    @PostMapping("/menus/save")
    public Result<Void> saveMenu(
            @RequestParam(required = false) Long id,
            @RequestParam(defaultValue = "0") Long parentId,
            @RequestParam String menuName,
            @RequestParam Integer menuType,
            @RequestParam(required = false) String path,
            @RequestParam(required = false) String component,
            @RequestParam(required = false) String icon,
            @RequestParam(defaultValue = "0") Integer sort,
            @RequestParam(defaultValue = "true") Boolean visible) {
        // The id parameter is optional. When it is null, saveOrUpdate inserts a new menu. parentId
        // defaults to 0 and sort to 0 when they are omitted.
        SysMenu menu = new SysMenu();
        menu.setId(id);
        menu.setParentId(parentId);
        menu.setMenuName(menuName);
        menu.setMenuType(menuType);
        menu.setPath(path);
        menu.setComponent(component);
        menu.setIcon(icon);
        menu.setSort(sort);
        menu.setVisible(visible);
        sysMenuService.saveOrUpdate(menu);
        return Result.success();
    }

    @PreAuthorize("hasRole('ADMIN')")
    @PostMapping("/menus/delete")
    public Result<Void> deleteMenu(@RequestParam Long id) {
        sysMenuService.removeById(id);
        return Result.success();
    }

    @PostMapping("/roles/page")
    public Result<PageResult<SysRole>> rolePage(
            @RequestParam(defaultValue = "1") Long current,
            @RequestParam(defaultValue = "10") Long size,
            @RequestParam(required = false) String keyword) {
        // current is the 1-based page number and size is the page length. With the defaults of 1
        // and 10, the first ten matching roles are returned.
        Page<SysRole> page = new Page<>(current, size);
        // The like condition is added only for a non-blank keyword. A blank or absent keyword
        // lists every role, and a given keyword matches anywhere in the role name.
        sysRoleService.lambdaQuery()
                .like(StrUtil.isNotBlank(keyword), SysRole::getRoleName, keyword)
                .page(page);
        // page(page) fills the records and total into the same Page object that PageResult wraps
        // here.
        return Result.success(new PageResult<>(page));
    }

    @PreAuthorize("hasRole('ADMIN')")
    @PostMapping("/roles/save")
    public Result<Void> saveRole(
            @RequestParam(required = false) Long id,
            @RequestParam String roleName,
            @RequestParam String roleCode,
            @RequestParam(defaultValue = "1") Integer dataScope,
            @RequestParam(defaultValue = "0") Integer sort,
            @RequestParam(required = false) String remark) {
        // A null id inserts a new role. dataScope defaults to 1 and sort to 0 when they are
        // omitted.
        SysRole role = new SysRole();
        role.setId(id);
        role.setRoleName(roleName);
        role.setRoleCode(roleCode);
        role.setDataScope(dataScope);
        role.setSort(sort);
        role.setRemark(remark);
        sysRoleService.saveOrUpdate(role);
        return Result.success();
    }

    @PreAuthorize("hasRole('ADMIN')")
    @PostMapping("/roles/delete")
    public Result<Void> deleteRole(@RequestParam Long id) {
        sysRoleService.removeById(id);
        // The role's menu links are deleted by roleId after the role row is removed.
        sysRoleMenuMapper.delete(
                new LambdaQueryWrapper<SysRoleMenu>()
                        .eq(SysRoleMenu::getRoleId, id));
        return Result.success();
    }

    @PreAuthorize("hasRole('ADMIN')")
    @Transactional(rollbackFor = Exception.class)
    @PostMapping("/roles/assign-menus")
    public Result<Void> assignRoleMenus(
            @RequestParam Long roleId,
            @RequestParam String menuIds) {
        // The old links are deleted first, so the call replaces the role's menu set rather than
        // merging into it. A blank menuIds therefore leaves the role with no menus.
        sysRoleMenuMapper.delete(
                new LambdaQueryWrapper<SysRoleMenu>()
                        .eq(SysRoleMenu::getRoleId, roleId));

        if (StrUtil.isNotBlank(menuIds)) {
            // Blank items from stray commas are dropped and each id is trimmed, so "3, 5,,7"
            // yields menus 3, 5 and 7. A non-numeric item throws, and the transaction undoes the
            // delete above.
            List<SysRoleMenu> list = Arrays.stream(menuIds.split(","))
                    .filter(CharSequenceUtil::isNotBlank)
                    .map(idStr -> {
                        SysRoleMenu rm = new SysRoleMenu();
                        rm.setRoleId(roleId);
                        rm.setMenuId(Long.valueOf(idStr.trim()));
                        return rm;
                    })
                    .collect(Collectors.toList());
            // One insert runs per parsed id. Repeated ids in the input are not removed first.
            list.forEach(sysRoleMenuMapper::insert);
        }
        return Result.success();
    }

    @GetMapping("/roles/menus")
    public Result<List<Long>> roleMenus(@RequestParam Long roleId) {
        // Returns the ids of the menus linked to the role, without the menu details.
        return Result.success(sysMenuService.getMenuIdsByRoleId(roleId));
    }

    @GetMapping("/depts/tree")
    public Result<List<SysDept>> deptTree() {
        List<SysDept> allDepts = sysDeptService.list();
        // 按 sort 升序，同级兄弟部门按此展示
        allDepts.sort(Comparator.comparingInt(
                d -> d.getSort() != null ? d.getSort() : 0));
        // buildTree receives the id and parent-id getters and the children setter. Its input is
        // already sorted, which sets the sibling order.
        return Result.success(TreeUtils.buildTree(allDepts,
                BaseEntity::getId, SysDept::getParentId, SysDept::setChildren));
    }

    @PreAuthorize("hasRole('ADMIN')")
    @PostMapping("/depts/save")
    public Result<Void> saveDept(
            @RequestParam(required = false) Long id,
            @RequestParam(defaultValue = "0") Long parentId,
            @RequestParam String deptName,
            @RequestParam(defaultValue = "0") Integer sort,
            @RequestParam(required = false) Long leaderUserId) {
        // A null id inserts a new department. parentId and sort default to 0, and leaderUserId may
        // be left null.
        SysDept dept = new SysDept();
        dept.setId(id);
        dept.setParentId(parentId);
        dept.setDeptName(deptName);
        dept.setSort(sort);
        dept.setLeaderUserId(leaderUserId);
        sysDeptService.saveOrUpdate(dept);
        return Result.success();
    }

    @PreAuthorize("hasRole('ADMIN')")
    @PostMapping("/depts/delete")
    public Result<Void> deleteDept(@RequestParam Long id) {
        sysDeptService.removeById(id);
        return Result.success();
    }

    @PreAuthorize("hasRole('ADMIN')")
    @Transactional(rollbackFor = Exception.class)
    @PostMapping("/users/assign-roles")
    public Result<Void> assignUserRoles(@RequestParam Long userId,
                                        @RequestParam String roleIds) {
        // This uses the same replace-all pattern as the role menus. All of the user's role links
        // are deleted, so a blank roleIds leaves the user with no roles.
        sysUserRoleMapper.delete(
                new LambdaQueryWrapper<SysUserRole>()
                        .eq(SysUserRole::getUserId, userId));
        if (StrUtil.isNotBlank(roleIds)) {
            // Unlike assignRoleMenus, each row is inserted as soon as its id is parsed. If a bad
            // id appears mid-list, the exception rolls back both the earlier inserts and the
            // delete.
            Arrays.stream(roleIds.split(","))
                    .filter(CharSequenceUtil::isNotBlank)
                    .forEach(idStr -> {
                        SysUserRole ur = new SysUserRole();
                        ur.setUserId(userId);
                        ur.setRoleId(Long.valueOf(idStr.trim()));
                        sysUserRoleMapper.insert(ur);
                    });
        }
        return Result.success();
    }

    @PreAuthorize("hasRole('ADMIN')")
    @PostMapping("/users/assign-depts")
    public Result<Void> assignUserDepts(@RequestParam Long userId,
                                        @RequestParam(required = false) Long primaryDeptId,
                                        @RequestParam(required = false) String deptIds) {
        // A blank or missing deptIds becomes an empty list. Otherwise blank items are dropped and
        // the rest are trimmed and parsed, so "4, ,9" yields [4, 9].
        List<Long> partTimeDeptIds = StrUtil.isBlank(deptIds)
                ? Collections.emptyList()
                : Arrays.stream(deptIds.split(","))
                        .filter(CharSequenceUtil::isNotBlank)
                        .map(idStr -> Long.valueOf(idStr.trim()))
                        .collect(Collectors.toList());
        // primaryDeptId may be null and is passed apart from the other department ids. Storing and
        // checking both is left to the service.
        authUserService.assignDepts(userId, primaryDeptId, partTimeDeptIds);
        return Result.success();
    }

    /** 用户分页列表 */
    @PostMapping("/users/page")
    @PreAuthorize("hasRole('ADMIN')")
    public Result<PageResult<UserListDTO>> userPage(@RequestBody UserPageParam param) {
        // Filters and paging settings come only from the JSON request body.
        return Result.success(authUserService.pageUserList(param));
    }

    /** 用户汇总统计 */
    @GetMapping("/users/stats")
    @PreAuthorize("hasRole('ADMIN')")
    public Result<UserStatsVO> userStats(@RequestParam(required = false) Long deptId) {
        // deptId is optional and is passed to the service unchanged, even when it is null.
        return Result.success(authUserService.stats(deptId));
    }
}
