/*
 * Roles linked to users through sys_user_role; a role's code becomes a request authority, and its
 * data scope decides which records the holder can see.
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
 * 角色表
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_role")
@Entity
@Table(name = "sys_role")
public class SysRole extends BaseEntity {

    @Comment("角色名称")
    @Column(columnDefinition = "varchar(50) not null")
    private String roleName;

    /**
     * Login and the token filter use this code, not the role name, as the granted authority.
     */
    @Comment("角色编码，如 ROLE_ADMIN")
    @Column(columnDefinition = "varchar(50) not null")
    private String roleCode;

    /**
     * When a user has several roles, the widest of values 1 to 4 wins. The permission service
     * ignores 5, so a user whose only roles are custom sees nothing.
     */
    @Comment("数据权限范围：1本人 2本部门 3本部门及子部门 4全部 5自定义")
    @Column(columnDefinition = "int default 1")
    private Integer dataScope;

    @Comment("排序")
    @Column(columnDefinition = "int default 0")
    private Integer sort;

    @Comment("备注")
    @Column(columnDefinition = "varchar(500)")
    private String remark;
}
