/*
 * @Mapper-annotated MyBatis mapper for SysDept; every method comes from CrmBaseMapper.
 */
package com.crm.auth.mapper;

import com.crm.auth.domain.entity.SysDept;
import com.crm.base.mapper.CrmBaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysDeptMapper extends CrmBaseMapper<SysDept> {
}
