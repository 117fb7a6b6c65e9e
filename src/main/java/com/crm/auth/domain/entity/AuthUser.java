/*
 * Maps the user table for both MyBatis-Plus queries and JPA schema generation, so each column's
 * SQL type and default is declared here. The id comes from BaseEntity and is what identity links,
 * role links and department links point to. The row holds only the primary department; part-time
 * departments live in the user-department link table.
 */
package com.crm.auth.domain.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.crm.base.domain.entity.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.Comment;

/**
 * 用户表 ‒ crm_auth_user。
 * deptId 为主部门；兼职部门见 sys_user_dept。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("crm_auth_user")
@Entity
@Table(name = "crm_auth_user")
public class AuthUser extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Comment("姓名")
    @Column(columnDefinition = "varchar(50)")
    private String name;

    @Comment("头像地址")
    @Column(columnDefinition = "varchar(500)")
    private String avatar;

    @Comment("手机号")
    @Column(columnDefinition = "varchar(20)")
    private String mobile;

    @Comment("邮箱")
    @Column(columnDefinition = "varchar(100)")
    private String email;

    @Comment("主部门ID")
    @Column(columnDefinition = "bigint")
    private Long deptId;

    /**
     * Login rejects only an explicit false, so a null value is treated as enabled.
     */
    @Comment("账号是否启用")
    @Column(columnDefinition = "tinyint(1) not null default 1")
    private Boolean enabled;

    /**
     * The stats also derive an unassigned group from this column: users who are active and have no
     * role link.
     */
    @Comment("在职状态：active/resigned")
    @Column(columnDefinition = "varchar(20) not null default 'active'")
    private String employmentStatus;

    /**
     * Updated on every successful login; the user list filters on it by whole days.
     */
    @Comment("最后登录时间")
    @Column(columnDefinition = "datetime")
    private LocalDateTime lastLoginTime;
}
