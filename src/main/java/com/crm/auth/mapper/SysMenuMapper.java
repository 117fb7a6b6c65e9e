/*
 * @Mapper-annotated MyBatis mapper for SysMenu; every method comes from CrmBaseMapper.
 */
package com.crm.auth.mapper;

import com.crm.auth.domain.entity.SysMenu;
import com.crm.base.mapper.CrmBaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SysMenuMapper extends CrmBaseMapper<SysMenu> {
}
