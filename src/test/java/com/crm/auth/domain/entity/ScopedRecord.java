/*
 * Row type for the data-scope tests: each row carries a creator id and an owning department id,
 * the two values the scope filter compares against the caller.
 */
package com.crm.auth.domain.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.crm.base.annotation.DataScope;
import com.crm.base.domain.entity.BaseEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 测试用业务实体：挂 @DataScope，列名取注解默认之外的值
 */
@Data
@EqualsAndHashCode(callSuper = true)
@DataScope(ownerColumn = "creator_id", deptColumn = "owner_dept_id")
@TableName("test_scoped_record")
@Entity
@Table(name = "test_scoped_record")
public class ScopedRecord extends BaseEntity {

    private Long creatorId;
    private Long ownerDeptId;
}
