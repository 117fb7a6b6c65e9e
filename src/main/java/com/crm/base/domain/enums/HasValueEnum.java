/*
 * Lets an enum carry a value and be found by it; of scans the constants in declaration order and
 * returns the first match, or null when none matches.
 */
package com.crm.base.domain.enums;

import java.util.Objects;

/**
 * 带值枚举
 *
 * @param <T> 值类型
 */
public interface HasValueEnum<T> {

    T getValue();

    /**
     * 按值匹配时是否区分大小写，默认区分
     */
    default boolean caseCompare() {
        return true;
    }

    /**
     * 按值查找枚举项
     *
     * @return 未匹配返回 null
     */
    static <E extends Enum<E> & HasValueEnum<?>> E of(Class<E> type, Object value) {
        for (E e : type.getEnumConstants()) {
            // With caseCompare false both sides are turned into strings, so 1 matches "1".
            boolean same = e.caseCompare()
                    ? Objects.equals(e.getValue(), value)
                    : String.valueOf(e.getValue()).equalsIgnoreCase(String.valueOf(value));
            if (same) {
                return e;
            }
        }
        return null;
    }
}
