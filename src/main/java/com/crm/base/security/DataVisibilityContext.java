/*
 * Holds the visibility scope per thread; readers get ALL_VISIBLE when none is set, so code that
 * sets a scope must clear it afterwards or a pooled thread keeps it.
 */
package com.crm.base.security;

/**
 * 当前线程（请求）的数据可见范围；未设置时（启动期、登录等非认证请求）全部可见
 */
public final class DataVisibilityContext {

    private static final ThreadLocal<VisibilityScope> SCOPE = new ThreadLocal<>();

    private DataVisibilityContext() {
    }

    public static VisibilityScope currentScope() {
        VisibilityScope scope = SCOPE.get();
        return scope != null ? scope : VisibilityScope.ALL_VISIBLE;
    }

    public static void set(VisibilityScope scope) {
        SCOPE.set(scope);
    }

    public static void clear() {
        SCOPE.remove();
    }
}
