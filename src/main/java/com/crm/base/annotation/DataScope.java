package com.crm.base.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据权限：标注在实体上，查询其表时按当前用户可见范围过滤
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DataScope {

    /** 数据归属人列 */
    String ownerColumn() default "owner_id";

    /** 数据归属部门列 */
    String deptColumn() default "dept_id";
}
