/*
 * @Mapper-annotated MyBatis mapper for SysRole; every method comes from CrmBaseMapper.
 */
package com.crm.auth.mapper;

import com.crm.auth.domain.entity.SysRole;
import com.crm.base.mapper.CrmBaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysRoleMapper extends CrmBaseMapper<SysRole> {
}
