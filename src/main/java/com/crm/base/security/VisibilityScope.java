package com.crm.base.security;

import java.util.List;

/**
 * 当前请求的数据可见范围
 *
 * @param kind    范围类型
 * @param ownerId OWNER 时的归属人 ID
 * @param deptIds DEPARTMENTS 时的可见部门 ID
 */
public record VisibilityScope(Kind kind, Long ownerId, List<Long> deptIds) {

    public static final VisibilityScope ALL_VISIBLE = new VisibilityScope(Kind.ALL_VISIBLE, null, List.of());
    public static final VisibilityScope NONE_VISIBLE = new VisibilityScope(Kind.NONE_VISIBLE, null, List.of());

    public enum Kind {
        /** 仅本人 */
        OWNER,
        /** 指定部门 */
        DEPARTMENTS,
        /** 全部可见 */
        ALL_VISIBLE,
        /** 全部不可见 */
        NONE_VISIBLE
    }
}
