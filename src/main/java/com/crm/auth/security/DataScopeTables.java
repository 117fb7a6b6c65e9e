package com.crm.auth.security;

import com.crm.base.annotation.DataScope;

import java.util.Map;

/**
 * {@code @DataScope} 标注表索引：tableName → DataScope 的不可变映射，
 * 供 {@link DataScopeInterceptor} 判定是否注入。
 * 非 final：PermissionConfig 以 @Lazy 代理注入，首次查找时才建映射。
 */
public class DataScopeTables {

    private final Map<String, DataScope> byTableName;

    public DataScopeTables(Map<String, DataScope> byTableName) {
        this.byTableName = Map.copyOf(byTableName);
    }

    /** 表名 → @DataScope 声明；非业务 / 无 @DataScope 表返回 null（= 放行、不注入） */
    public DataScope find(String tableName) {
        return tableName == null ? null : byTableName.get(tableName);
    }
}
