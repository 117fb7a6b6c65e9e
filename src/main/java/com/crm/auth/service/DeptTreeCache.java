/*
 * Expands a collection of department ids into those ids plus every descendant. It builds a
 * parent-to-children map from all department rows and keeps it in a single Caffeine entry until
 * invalidate() clears it. expandWithChildren loads the map on first use, then walks depth-first
 * from each requested id, sharing one insertion-ordered set so each id appears once.
 */
package com.crm.auth.service;

import com.crm.auth.domain.entity.SysDept;
import com.crm.auth.mapper.SysDeptMapper;
import com.crm.base.domain.entity.BaseEntity;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * 部门树缓存
 * 全量部门展开：把 (id, parentId) 树形展开为"含所有子部门"的 id 集合
 */
@Component
@RequiredArgsConstructor
public class DeptTreeCache {

    private final SysDeptMapper sysDeptMapper;

    private static final String TREE_KEY = "deptTree";
    /**
     * Built with no size or time limit, so the single entry stays until invalidate() runs.
     */
    private final Cache<String, Map<Long, List<Long>>> cache = Caffeine.newBuilder().build();

    /**
     * For ids [1] and children {1:[2,3], 2:[4]}, the result is [1, 2, 4, 3], listed depth-first in
     * the order each id is first reached.
     */
    public List<Long> expandWithChildren(Collection<Long> deptIds) {
        Map<Long, List<Long>> childrenByParent = cache.get(TREE_KEY, k -> loadChildrenByParent());
        Set<Long> expanded = new LinkedHashSet<>();
        for (Long id : deptIds) {
            // An id already collected as a descendant of an earlier id is skipped, because its
            // subtree is already in the set.
            if (!expanded.contains(id)) {
                expanded.add(id);
                // 递归展开所有子级
                collectChildren(id, childrenByParent, expanded);
            }
        }
        return List.copyOf(expanded);
    }

    public void invalidate() {
        cache.invalidateAll();
    }

    private Map<Long, List<Long>> loadChildrenByParent() {
        List<SysDept> depts = sysDeptMapper.selectList(null);
        return depts.stream().collect(Collectors.groupingBy(
                SysDept::getParentId,
                Collectors.mapping(BaseEntity::getId, Collectors.toList())
        ));
    }

    private void collectChildren(Long parentId, Map<Long, List<Long>> childrenByParent, Set<Long> result) {
        for (Long childId : childrenByParent.getOrDefault(parentId, List.of())) {
            // add returns false for an id already collected, which stops recursion there, so
            // repeated ids and parent links that loop back do not recurse forever.
            if (result.add(childId)) {
                collectChildren(childId, childrenByParent, result);
            }
        }
    }

}
