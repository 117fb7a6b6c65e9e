/*
 * Links users to roles; a user's roles, menus and data scope all derive from these rows, and an
 * active user with no row here counts as unassigned in the stats.
 */
package com.crm.auth.domain.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.crm.base.domain.entity.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.Comment;

/**
 * 用户角色关联表
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_user_role")
@Entity
@Table(name = "sys_user_role")
public class SysUserRole extends BaseEntity {

    @Comment("用户ID")
    @Column(columnDefinition = "bigint not null")
    private Long userId;

    @Comment("角色ID")
    @Column(columnDefinition = "bigint not null")
    private Long roleId;
}
