/*
 * Link rows that grant a menu to a role; a user's menus are the distinct menu ids across the links
 * of all their roles, so the same menu granted by two roles appears once.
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
 * 角色菜单关联表
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_role_menu")
@Entity
@Table(name = "sys_role_menu")
public class SysRoleMenu extends BaseEntity {

    @Comment("角色ID")
    @Column(columnDefinition = "bigint not null")
    private Long roleId;

    @Comment("菜单ID")
    @Column(columnDefinition = "bigint not null")
    private Long menuId;
}
