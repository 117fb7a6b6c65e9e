/*
 * Maps a department row of sys_dept into a tree, linked through parentId with 0 marking a root.
 * The children list is transient for both JPA and MyBatis-Plus, so it is never stored and is left
 * empty until a caller builds the tree.
 */
package com.crm.auth.domain.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.crm.base.domain.entity.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.hibernate.annotations.Comment;

/**
 * 部门表
 * <p>{@code parentId=0} 为根节点。</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_dept")
@Entity
@Table(name = "sys_dept")
public class SysDept extends BaseEntity {

    /**
     * A root uses 0 rather than null, which matches the column default.
     */
    @Comment("上级部门ID，根节点为0")
    @Column(columnDefinition = "bigint not null default 0")
    private Long parentId;

    @Comment("部门名称")
    @Column(columnDefinition = "varchar(50) not null")
    private String deptName;

    /**
     * A redundant copy of the ancestor chain; parentId stays the link the tree is built from.
     */
    @Comment("祖级链，逗号分隔，人工 SQL 排查与跨层级报表用的冗余字段，不进权限计算链路")
    @Column(columnDefinition = "varchar(500)")
    private String ancestors;

    @Comment("排序")
    @Column(columnDefinition = "int default 0")
    private Integer sort;

    @Comment("部门负责人用户ID")
    @Column(columnDefinition = "bigint")
    private Long leaderUserId;

    @Transient
    @TableField(exist = false)
    private List<SysDept> children;
}
