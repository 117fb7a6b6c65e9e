/*
 * Abstract base for entities that supplies one auto-increment Long id, mapped both as a JPA
 * identity column and as a MyBatis-Plus auto key so both layers agree on it.
 */
package com.crm.base.domain.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;

import lombok.Data;

/**
 * 实体基类：自增主键，JPA 建表与 MyBatis-Plus 读写共用。
 */
@Data
@MappedSuperclass
public abstract class BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @TableId(type = IdType.AUTO)
    private Long id;
}
