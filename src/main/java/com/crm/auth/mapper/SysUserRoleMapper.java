/*
 * @Mapper-annotated mapper for SysUserRole link rows that extends MyBatis-Plus BaseMapper directly
 * rather than CrmBaseMapper.
 */
package com.crm.auth.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.crm.auth.domain.entity.SysUserRole;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysUserRoleMapper extends BaseMapper<SysUserRole> {
}
