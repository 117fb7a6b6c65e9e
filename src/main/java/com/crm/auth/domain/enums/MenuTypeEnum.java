/*
 * Classifies menu entries as directory, menu or button, each with an integer value exposed through
 * HasValueEnum and a label.
 */
package com.crm.auth.domain.enums;

import com.crm.base.domain.enums.HasValueEnum;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * 菜单类型枚举
 */
@Getter
@RequiredArgsConstructor
public enum MenuTypeEnum implements HasValueEnum<Integer> {
    DIR(1, "目录"),
    MENU(2, "菜单"),
    BUTTON(3, "按钮");

    private final Integer value;
    private final String label;
}
