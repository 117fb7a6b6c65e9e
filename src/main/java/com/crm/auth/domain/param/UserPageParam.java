/*
 * Carries the filters for the paged user list on top of the shared BaseParam fields; Lombok
 * generates the accessors, and its equals and hashCode also compare the parent's fields.
 */
package com.crm.auth.domain.param;

import com.crm.base.domain.param.BaseParam;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDate;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户列表查询条件。
 * deptId 选中部门节点（含该部门的全部子孙部门）；null = 全公司。
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UserPageParam extends BaseParam {

    @Schema(description = "部门ID，选中节点（含全部子孙）；null=全公司")
    private Long deptId;

    @Schema(description = "在职状态 active/resigned/unassigned；null=不限")
    private String employmentStatus;

    @Schema(description = "最后登录起（含当天 00:00），null 不限；设定区间时从未登录者排除")
    private LocalDate loginFrom;

    @Schema(description = "最后登录讫（含当天 23:59:59），null 不限")
    private LocalDate loginTo;
}
