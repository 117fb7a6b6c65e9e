package com.crm.auth.service;

import com.crm.auth.domain.dto.UserListDTO;
import com.crm.auth.domain.dto.UserStatsVO;
import com.crm.auth.domain.entity.AuthUser;
import com.crm.auth.domain.param.UserPageParam;
import com.crm.base.domain.result.PageResult;
import com.crm.base.service.IBaseService;

import java.util.List;

/**
 * 用户服务接口
 */
public interface IAuthUserService extends IBaseService<AuthUser> {

    /**
     * 按手机号查询用户
     *
     * @param mobile 手机号
     * @return 用户实体，未命中返回 null
     */
    AuthUser getByMobile(String mobile);

    /**
     * 为用户指派部门
     *
     * @param userId        用户 ID
     * @param primaryDeptId 主部门 ID
     * @param deptIds       兼职部门 ID 列表
     */
    void assignDepts(Long userId, Long primaryDeptId, List<Long> deptIds);

    /**
     * 用户名单列表
     */
    PageResult<UserListDTO> pageUserList(UserPageParam param);

    /**
     * 获取用户统计视图
     *
     * @param deptId 部门 ID（含全部子孙），null 为全公司
     * @return 统计视图
     */
    UserStatsVO stats(Long deptId);

}
