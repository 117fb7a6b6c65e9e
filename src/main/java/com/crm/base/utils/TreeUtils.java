/*
 * Builds a parent-child forest from a flat list without sorting, through one map from each node id
 * to its child list.
 */
package com.crm.base.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * 树结构工具
 */
public final class TreeUtils {

    private TreeUtils() {
    }

    /**
     * 平铺列表组装为树，保持列表原有顺序；上级不在列表中的节点作为根节点
     *
     * @param list        平铺节点
     * @param idGetter       取节点 ID
     * @param parentGetter   取上级 ID
     * @param childrenSetter 写入子节点
     * @return 根节点列表
     */
    public static <T, K> List<T> buildTree(List<T> list, Function<T, K> idGetter, Function<T, K> parentGetter,
                                           BiConsumer<T, List<T>> childrenSetter) {
        Map<K, List<T>> childrenById = new LinkedHashMap<>();
        list.forEach(node -> childrenById.put(idGetter.apply(node), new ArrayList<>()));
        List<T> roots = new ArrayList<>();
        for (T node : list) {
            // A parent id not found among the node ids makes the node a root; ids 1, 2, 3 with
            // parents 0, 1, 2 give roots [1], with 2 under 1 and 3 under 2.
            List<T> siblings = childrenById.get(parentGetter.apply(node));
            if (siblings == null) {
                roots.add(node);
            } else {
                siblings.add(node);
            }
        }
        // Every node, leaves included, is handed a list, empty for leaves.
        list.forEach(node -> childrenSetter.accept(node, childrenById.get(idGetter.apply(node))));
        return roots;
    }
}
