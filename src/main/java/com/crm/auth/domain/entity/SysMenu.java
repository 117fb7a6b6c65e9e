/*
 * Menu entries that the permission service selects for each user through role-menu links and
 * assembles into a tree by parentId. Only flat rows are stored; the children list is built in
 * memory.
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
 * 菜单表
 * <p>{@code parentId=0} 为根节点。</p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_menu")
@Entity
@Table(name = "sys_menu")
public class SysMenu extends BaseEntity {

    /**
     * 0 marks a root; any other value is the id of another menu row.
     */
    @Comment("上级菜单ID，根节点为0")
    @Column(columnDefinition = "bigint not null default 0")
    private Long parentId;

    @Comment("菜单名称")
    @Column(columnDefinition = "varchar(50) not null")
    private String menuName;

    @Comment("菜单类型：1目录 2菜单 3按钮")
    @Column(columnDefinition = "int not null")
    private Integer menuType;

    @Comment("路由地址")
    @Column(columnDefinition = "varchar(200)")
    private String path;

    @Comment("前端组件路径")
    @Column(columnDefinition = "varchar(200)")
    private String component;

    @Comment("图标")
    @Column(columnDefinition = "varchar(100)")
    private String icon;

    /**
     * A user's menus are loaded in ascending order of this value before the tree is built.
     */
    @Comment("排序")
    @Column(columnDefinition = "int default 0")
    private Integer sort;

    @Comment("是否显示")
    @Column(columnDefinition = "tinyint(1) default 1")
    private Boolean visible;

    /**
     * Ignored by both JPA and MyBatis-Plus, so it never becomes a column; it is filled only while
     * the menu tree is being assembled.
     */
    @Transient
    @TableField(exist = false)
    private List<SysMenu> children;
}
