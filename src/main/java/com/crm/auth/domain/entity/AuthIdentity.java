/*
 * Maps one third-party login binding to a row of crm_auth_identity for both JPA and MyBatis-Plus,
 * linking an external account to a CRM user. The unique constraint on (identity_type, union_id)
 * lets a user hold several bindings, but stops one external account from being bound to two users,
 * since a second row with the same pair breaks the constraint.
 */
package com.crm.auth.domain.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.crm.base.domain.entity.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.Comment;

/**
 * 第三方登录身份绑定表 ‒ crm_auth_identity。
 * 一个 User 可绑多个身份（DINGTALK/WECOM）；但 (identity_type, union_id) 全局唯一（同一第三方账号不能绑到两个 CRM 用户）。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("crm_auth_identity")
@Entity
@Table(
    name = "crm_auth_identity",
    uniqueConstraints = @UniqueConstraint(name = "uk_type_union_id", columnNames = {"identity_type", "union_id"})
)
public class AuthIdentity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    // Refers to crm_auth_user.id, and one user may appear in several rows here, one for each bound
    // platform.
    @Comment("所属用户id（crm_auth_user.id）")
    @Column(name = "user_id", columnDefinition = "bigint not null comment '所属用户id'")
    private Long userId;

    @Comment("身份类型：dingtalk/wecom")
    @Column(name = "identity_type", columnDefinition = "varchar(20) not null comment '身份类型'")
    private String identityType;

    // Together with identityType this forms the unique key, so a lookup by platform account
    // matches at most one row.
    @Comment("平台侧用户唯一标识（钉钉/企微 unionId）")
    @Column(name = "union_id", columnDefinition = "varchar(100) not null comment '平台侧unionId'")
    private String unionId;

    @Comment("平台侧应用内标识（openId）")
    @Column(name = "open_id", columnDefinition = "varchar(100) comment '平台侧openId'")
    private String openId;

    @Comment("绑定时平台返回的手机号快照（审计用）")
    @Column(name = "mobile", columnDefinition = "varchar(20) comment '绑定时手机号快照'")
    private String mobile;
}
