package com.crm.base.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.crm.base.mapper.CrmBaseMapper;
import com.crm.base.service.IBaseService;

/**
 * CRM 通用服务实现
 */
public class BaseServiceImpl<M extends CrmBaseMapper<T>, T> extends ServiceImpl<M, T> implements IBaseService<T> {
}
