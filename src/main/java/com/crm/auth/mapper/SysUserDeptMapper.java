/*
 * MyBatis-Plus BaseMapper for SysUserDept rows, without @Mapper and with no methods of its own.
 */
package com.crm.auth.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.crm.auth.domain.entity.SysUserDept;

public interface SysUserDeptMapper extends BaseMapper<SysUserDept> {
}
