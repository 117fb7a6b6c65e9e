package com.crm.base.service;

import com.baomidou.mybatisplus.extension.service.IService;

/**
 * CRM 通用服务接口
 */
public interface IBaseService<T> extends IService<T> {
}
