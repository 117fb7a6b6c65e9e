package com.crm.auth.service;

import com.crm.auth.domain.entity.SysDept;
import com.crm.base.service.IBaseService;

import java.util.List;

/**
 * 部门服务接口
 */
public interface ISysDeptService extends IBaseService<SysDept> {

    /**
     * 获取指定部门的下级部门 ID 列表
     *
     * @param id 起始部门 ID
     * @return 下级部门 ID 列表
     */
    List<Long> getChildDeptIds(Long id);

}
