/*
 * Queries and maintains users: lookup by mobile, replacing a user's department assignments, the
 * paged user list and headcount stats. The list and the stats share two builders. expandDept
 * widens a chosen department to its subtree using the cached department tree, and inDepts turns
 * that id list into a condition that matches users whose primary or part-time department falls
 * inside it. userQuery then adds the employment-status filter, where the status unassigned means
 * active with no role link. A null department means no department restriction anywhere in this
 * chain.
 */
package com.crm.auth.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.auth.constant.AuthConstants;
import com.crm.auth.domain.dto.UserListDTO;
import com.crm.auth.domain.dto.UserStatsVO;
import com.crm.auth.domain.entity.AuthUser;
import com.crm.auth.domain.entity.SysDept;
import com.crm.auth.domain.entity.SysRole;
import com.crm.auth.domain.entity.SysUserDept;
import com.crm.auth.domain.entity.SysUserRole;
import com.crm.auth.domain.param.UserPageParam;
import com.crm.auth.mapper.AuthUserMapper;
import com.crm.auth.mapper.SysDeptMapper;
import com.crm.auth.mapper.SysRoleMapper;
import com.crm.auth.mapper.SysUserDeptMapper;
import com.crm.auth.mapper.SysUserRoleMapper;
import com.crm.auth.service.DeptTreeCache;
import com.crm.auth.service.IAuthUserService;
import com.crm.base.domain.exception.BusinessErrorException;
import com.crm.base.domain.result.PageResult;
import com.crm.base.service.impl.BaseServiceImpl;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class AuthUserServiceImpl extends BaseServiceImpl<AuthUserMapper, AuthUser> implements IAuthUserService {

    /** 无角色用户：id 不在用户角色关联表中 */
    private static final String HAS_ROLE_USER_SQL = "select user_id from sys_user_role";

    private final SysDeptMapper sysDeptMapper;
    private final SysUserDeptMapper sysUserDeptMapper;
    private final SysUserRoleMapper sysUserRoleMapper;
    private final SysRoleMapper sysRoleMapper;
    private final DeptTreeCache deptTreeCache;

    @Override
    public AuthUser getByMobile(String mobile) {
        // one() fails when several users share a mobile; login uses this lookup to attach a
        // platform account to an existing user.
        return lambdaQuery().eq(AuthUser::getMobile, mobile).one();
    }

    /**
     * 主部门写入用户表，兼职部门整体替换 sys_user_dept
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void assignDepts(Long userId, Long primaryDeptId, List<Long> deptIds) {
        // Copied into a set so the primary id can be added and duplicates collapse before the
        // existence check; deptIds must not be null, since the HashSet constructor rejects null.
        Set<Long> allDeptIds = new HashSet<>(deptIds);
        if (primaryDeptId != null) {
            allDeptIds.add(primaryDeptId);
        }
        // Skipped when both are empty; the update below then clears the primary department, and
        // every part-time link is removed.
        if (!allDeptIds.isEmpty()) {
            Set<Long> existIds = sysDeptMapper.selectList(new LambdaQueryWrapper<SysDept>().in(SysDept::getId, allDeptIds))
                    .stream().map(SysDept::getId).collect(Collectors.toSet());
            // What remains are ids with no department row. For example, requesting {3, 9} when
            // only 3 exists leaves {9}, and the method throws before any write.
            allDeptIds.removeAll(existIds);
            if (!allDeptIds.isEmpty()) {
                throw new BusinessErrorException(AuthConstants.CODE_DEPT_NOT_EXIST, "部门不存在: " + allDeptIds);
            }
        }
        // An explicit set() writes null too, so a null primaryDeptId clears the column.
        lambdaUpdate().set(AuthUser::getDeptId, primaryDeptId).eq(AuthUser::getId, userId).update();
        // Replaces rather than merges: every existing part-time row is deleted first.
        sysUserDeptMapper.delete(new LambdaQueryWrapper<SysUserDept>().eq(SysUserDept::getUserId, userId));
        // Inserts one row per element of deptIds as passed, not the deduplicated set.
        for (Long deptId : deptIds) {
            SysUserDept ud = new SysUserDept();
            ud.setUserId(userId);
            ud.setDeptId(deptId);
            sysUserDeptMapper.insert(ud);
        }
    }

    @Override
    public PageResult<UserListDTO> pageUserList(UserPageParam param) {
        // The login filter works in whole days: a loginFrom day D becomes lastLoginTime >= D
        // 00:00, and a loginTo day E becomes < E+1 00:00, so day E is included in full. The
        // ternaries are needed because the value arguments are evaluated even when the condition
        // flag is false.
        LambdaQueryWrapper<AuthUser> wrapper = userQuery(inDepts(expandDept(param.getDeptId())), param.getEmploymentStatus())
                .ge(param.getLoginFrom() != null, AuthUser::getLastLoginTime,
                        param.getLoginFrom() == null ? null : param.getLoginFrom().atStartOfDay())
                .lt(param.getLoginTo() != null, AuthUser::getLastLoginTime,
                        param.getLoginTo() == null ? null : param.getLoginTo().plusDays(1).atStartOfDay())
                .orderByAsc(AuthUser::getId);
        // Paging depends on the pagination interceptor; ordering by id keeps pages stable between
        // requests.
        Page<AuthUser> page = page(new Page<>(param.getCurrent(), param.getSize()), wrapper);
        List<AuthUser> users = page.getRecords();
        // An empty page returns early, which skips the role and department lookups that would
        // otherwise get empty IN lists.
        if (users.isEmpty()) {
            return new PageResult<>(page.convert(u -> new UserListDTO()));
        }

        List<Long> userIds = users.stream().map(AuthUser::getId).toList();
        // Role links, role names and department names for the whole page take three queries in
        // all, not a set of queries per user.
        List<SysUserRole> userRoles = sysUserRoleMapper.selectList(
                new LambdaQueryWrapper<SysUserRole>().in(SysUserRole::getUserId, userIds));
        Map<Long, String> roleNames = userRoles.isEmpty() ? Collections.<Long, String>emptyMap() : sysRoleMapper.selectList(
                        new LambdaQueryWrapper<SysRole>().in(SysRole::getId, userRoles.stream().map(SysUserRole::getRoleId).toList()))
                .stream().collect(Collectors.toMap(SysRole::getId, SysRole::getRoleName));
        // Users without a primary department are left out here and get a null deptName below.
        List<Long> deptIds = users.stream().map(AuthUser::getDeptId).filter(id -> id != null).toList();
        Map<Long, String> deptNames = deptIds.isEmpty() ? Collections.<Long, String>emptyMap() : sysDeptMapper.selectList(
                        new LambdaQueryWrapper<SysDept>().in(SysDept::getId, deptIds))
                .stream().collect(Collectors.toMap(SysDept::getId, SysDept::getDeptName));

        // Each user's role names come from scanning the page's links; a link whose role row is
        // missing is dropped.
        IPage<UserListDTO> result = page.convert(user -> {
            UserListDTO dto = new UserListDTO();
            dto.setId(user.getId());
            dto.setName(user.getName());
            dto.setMobile(user.getMobile());
            dto.setDeptId(user.getDeptId());
            dto.setDeptName(deptNames.get(user.getDeptId()));
            dto.setRoleNames(userRoles.stream()
                    .filter(ur -> ur.getUserId().equals(user.getId()) && roleNames.containsKey(ur.getRoleId()))
                    .map(ur -> roleNames.get(ur.getRoleId())).toList());
            dto.setEmploymentStatus(user.getEmploymentStatus());
            dto.setLastLoginTime(user.getLastLoginTime());
            return dto;
        });
        return new PageResult<>(result);
    }

    @Override
    public UserStatsVO stats(Long deptId) {
        List<Long> deptIds = expandDept(deptId);
        // With no filter the count is all department rows; otherwise it is the size of the
        // expanded subtree list.
        int deptCount = deptIds == null ? Math.toIntExact(sysDeptMapper.selectCount(null)) : deptIds.size();
        // Built once, so its part-time lookup runs once and is shared by all three counts.
        Consumer<LambdaQueryWrapper<AuthUser>> inDepts = inDepts(deptIds);
        // Unassigned overlaps active: an active user with no role is counted in both.
        return new UserStatsVO(deptCount,
                count(userQuery(inDepts, AuthConstants.EMPLOYMENT_ACTIVE)),
                count(userQuery(inDepts, AuthConstants.EMPLOYMENT_RESIGNED)),
                count(userQuery(inDepts, AuthConstants.EMPLOYMENT_UNASSIGNED)));
    }

    /** 选中部门及其全部子孙；null 为全公司 */
    private List<Long> expandDept(Long deptId) {
        // Returns null, not an empty list, to mean no filter; inDepts and stats treat null as the
        // whole company.
        return deptId == null ? null : deptTreeCache.expandWithChildren(List.of(deptId));
    }

    /** 主部门或兼职部门属于 deptIds 的用户；deptIds 为 null 时不限 */
    private Consumer<LambdaQueryWrapper<AuthUser>> inDepts(List<Long> deptIds) {
        // A no-op consumer leaves the wrapper without any department condition.
        if (deptIds == null) {
            return wrapper -> { };
        }
        // Part-time membership is resolved up front into user ids, so the condition becomes a
        // plain IN on id.
        List<Long> partTimeUserIds = sysUserDeptMapper.selectList(
                        new LambdaQueryWrapper<SysUserDept>().in(SysUserDept::getDeptId, deptIds))
                .stream().map(SysUserDept::getUserId).toList();
        // Wrapped in and() so the OR stays in parentheses beside the status and date conditions.
        // When no part-time links match, or() and the second in() are skipped, which leaves only
        // the dept_id IN condition.
        return wrapper -> wrapper.and(w -> w.in(AuthUser::getDeptId, deptIds)
                .or(!partTimeUserIds.isEmpty()).in(!partTimeUserIds.isEmpty(), AuthUser::getId, partTimeUserIds));
    }

    /**
     * 用户查询条件
     *
     * @param inDepts          部门归属条件
     * @param employmentStatus active / resigned / unassigned（在职且无角色）；null 不限
     */
    private LambdaQueryWrapper<AuthUser> userQuery(Consumer<LambdaQueryWrapper<AuthUser>> inDepts, String employmentStatus) {
        LambdaQueryWrapper<AuthUser> wrapper = new LambdaQueryWrapper<>();
        inDepts.accept(wrapper);
        // Unassigned is not stored: it becomes status active plus id NOT IN the user ids of the
        // user-role link table.
        if (AuthConstants.EMPLOYMENT_UNASSIGNED.equals(employmentStatus)) {
            wrapper.eq(AuthUser::getEmploymentStatus, AuthConstants.EMPLOYMENT_ACTIVE)
                    .notInSql(AuthUser::getId, HAS_ROLE_USER_SQL);
        } else if (employmentStatus != null) {
            wrapper.eq(AuthUser::getEmploymentStatus, employmentStatus);
        }
        return wrapper;
    }
}
