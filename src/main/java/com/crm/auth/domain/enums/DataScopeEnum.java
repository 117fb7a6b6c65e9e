/*
 * Defines data permission scopes, from the user's own records up to all data, each with an integer
 * value exposed through HasValueEnum and a label.
 */
package com.crm.auth.domain.enums;

import com.crm.base.domain.enums.HasValueEnum;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * 数据权限范围枚举
 */
@Getter
@RequiredArgsConstructor
public enum DataScopeEnum implements HasValueEnum<Integer> {
    SELF(1, "仅本人"),
    DEPT(2, "本部门"),
    DEPT_AND_CHILD(3, "本部门及子部门"),
    ALL(4, "全部数据"),
    CUSTOM(5, "自定义");

    private final Integer value;
    private final String label;
}
