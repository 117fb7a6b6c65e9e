/*
 * Keeps a department tree in which each department stores its ancestors as a comma-separated chain
 * that starts with "0" and ends with its parent's id. saveOrUpdate works out the parent and
 * rejects a move under the department itself or any of its descendants. It then builds the
 * ancestors from the parent's stored chain and saves. After a move, it rewrites every descendant's
 * chain from one in-memory list of all departments. removeById refuses to delete while any primary
 * or part-time member points at the department. Both write paths invalidate DeptTreeCache, and
 * getChildDeptIds shares collectChildren's recursive walk with the move check.
 */
package com.crm.auth.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.crm.auth.constant.AuthConstants;
import com.crm.auth.domain.entity.AuthUser;
import com.crm.auth.domain.entity.SysDept;
import com.crm.auth.domain.entity.SysUserDept;
import com.crm.auth.mapper.AuthUserMapper;
import com.crm.auth.mapper.SysDeptMapper;
import com.crm.auth.mapper.SysUserDeptMapper;
import com.crm.auth.service.DeptTreeCache;
import com.crm.auth.service.ISysDeptService;
import com.crm.base.domain.exception.BusinessErrorException;
import com.crm.base.service.impl.BaseServiceImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class SysDeptServiceImpl extends BaseServiceImpl<SysDeptMapper, SysDept> implements ISysDeptService {

    /**
     * Ancestors value for top-level departments, whose parent id is 0; a child of department 1
     * then gets "0,1".
     */
    private static final String ROOT_ANCESTORS = "0";

    private final DeptTreeCache deptTreeCache;
    private final AuthUserMapper authUserMapper;
    private final SysUserDeptMapper sysUserDeptMapper;

    /**
     * 重写新增 / 更新：
     * 1. 根据 parentId 回填 ancestors 字段（"0" 表示顶级，"0,1" 表示 parentId=1 的子部门，依此类推）
     * 2. 若是更新且部门移动（parentId 变化），递归更新所有子孙部门的 ancestors 前缀
     * 3. 操作完成后失效部门树缓存
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean saveOrUpdate(SysDept dept) {
        // parentId 可能为 null：新增时规整为 0（顶级部门），更新时沿用原上级
        Long parentId = dept.getParentId() != null ? dept.getParentId() : 0L;

        boolean isMove = false;
        // Filled only for a move, then reused by both the cycle check and the descendant rewrite,
        // so the table is read once per move.
        List<SysDept> allDepts = null;

        if (dept.getId() != null) {
            // 查一次 DB，判断是否移动
            SysDept old = getById(dept.getId());
            // If the caller leaves parentId out on an update, the stored parent is kept; otherwise
            // the null would become 0 and count as a move to top level.
            if (old != null && dept.getParentId() == null && old.getParentId() != null) {
                parentId = old.getParentId();
            }
            // Example: stored parent 1 and resolved parent 3 give isMove true; an insert, with a
            // null id, never counts as a move.
            isMove = old != null && !Objects.equals(old.getParentId(), parentId);
            if (isMove) {
                allDepts = this.list();
                // 防循环引用：检查新 parentId 是否在该节点的子孙中
                List<Long> descendantIds = new ArrayList<>();
                descendantIds.add(dept.getId());
                // Example: moving 2 under 5, where 5's parent is 2, collects [2, 5], so 5 is
                // rejected, as is 2 itself.
                collectChildren(dept.getId(), allDepts, descendantIds);
                if (descendantIds.contains(parentId)) {
                    throw new BusinessErrorException(AuthConstants.CODE_DEPT_MOVE_INVALID,
                            "不能将部门移动到自身或其子孙部门下: " + parentId);
                }
            }
        }

        // 为当前节点写入 parentId 与 ancestors 字段
        dept.setParentId(parentId);
        // Computed before the save, so a missing parent throws before anything is written, and
        // rollbackFor undoes any partial writes.
        dept.setAncestors(computeAncestors(parentId));

        boolean result = super.saveOrUpdate(dept);

        // 若是移动，将新的完整祖先链传入，直接覆盖子孙
        if (isMove) {
            // Example: department 7 moved under 3, whose ancestors are "0,1", gets "0,1,3", so its
            // children receive "0,1,3,7".
            String currentFullAncestors = dept.getAncestors() + "," + dept.getId();
            rewriteChildAncestors(dept.getId(), currentFullAncestors, allDepts);
        }

        // Runs after every write in this method so the next tree read reloads the changed parent
        // links and chains.
        deptTreeCache.invalidate();
        return result;
    }

    /**
     * 重写删除：部门下有用户则禁止删除；删除成功后失效部门树缓存
     */
    @Override
    public boolean removeById(Serializable id) {
        Long primaryCount = authUserMapper.selectCount(
                new LambdaQueryWrapper<AuthUser>().eq(AuthUser::getDeptId, id));
        Long partTimeCount = sysUserDeptMapper.selectCount(
                new LambdaQueryWrapper<SysUserDept>().eq(SysUserDept::getDeptId, id));
        // Either kind of membership, a user's primary deptId or a part-time link row, blocks the
        // delete, and both counts go into the message.
        if (primaryCount > 0L || partTimeCount > 0L) {
            throw new BusinessErrorException(AuthConstants.CODE_DEPT_HAS_MEMBER,
                    String.format("部门下仍有成员（主部门 %d 人，兼职 %d 人），请先将成员移出后再删除", primaryCount, partTimeCount));
        }
        boolean result = super.removeById(id);
        deptTreeCache.invalidate();
        return result;
    }

    /**
     * 根据 parentId 计算应写入的 ancestors 字符串
     * - parentId = 0 → "0"
     * - parentId = 1，父部门 ancestors = "0" → "0,1"
     * - parentId = 3，父部门 ancestors = "0,1" → "0,1,3"
     */
    private String computeAncestors(Long parentId) {
        if (parentId == 0L) {
            return ROOT_ANCESTORS;
        }
        SysDept parent = getById(parentId);
        if (parent == null) {
            throw new BusinessErrorException(AuthConstants.CODE_DEPT_NOT_EXIST,
                    "上级部门不存在: " + parentId);
        }
        // Builds on the parent's stored chain, so the result is only as current as that parent's
        // ancestors value.
        return parent.getAncestors() + "," + parentId;
    }

    /**
     * 部门移动后，递归更新所有子孙部门的 ancestors 前缀，逐个通过 updateById 持久化
     *
     * @param parentId       父部门ID
     * @param parentAncestors 父部门的新 ancestors（含自身ID）
     * @param allDepts       已拉取的完整部门列表
     */
    private void rewriteChildAncestors(Long parentId, String parentAncestors, List<SysDept> allDepts) {
        for (SysDept child : allDepts) {
            // Children are matched with equals on the parent id, so rows with a null parent never
            // match; recursion depth equals the subtree depth.
            if (parentId.equals(child.getParentId())) {
                child.setAncestors(parentAncestors);
                // Each descendant is written with its own updateById, one statement per descendant
                // in the moved subtree.
                updateById(child);
                // 递归处理孙级
                rewriteChildAncestors(child.getId(), parentAncestors + "," + child.getId(), allDepts);
            }
        }
    }

    @Override
    public List<Long> getChildDeptIds(Long deptId) {
        List<SysDept> allDepts = this.list();
        List<Long> result = new ArrayList<>();
        // The requested id comes first, then its descendants in depth-first order; an id with no
        // children yields a one-element list.
        result.add(deptId);
        collectChildren(deptId, allDepts, result);
        return result;
    }

    /**
     * Appends descendant ids depth-first from the given list without touching the database; it
     * ends only if the parent links contain no cycle, which the move check in saveOrUpdate guards
     * against.
     */
    private void collectChildren(Long parentId, List<SysDept> allDepts, List<Long> result) {
        allDepts.stream()
                .filter(d -> parentId.equals(d.getParentId()))
                .forEach(d -> {
                    result.add(d.getId());
                    collectChildren(d.getId(), allDepts, result);
                });
    }
}
