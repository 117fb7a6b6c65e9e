package com.crm.base.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/**
 * CRM 通用 Mapper
 */
public interface CrmBaseMapper<T> extends BaseMapper<T> {
}
