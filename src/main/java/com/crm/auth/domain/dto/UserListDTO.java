/*
 * One row of the paged user list: user columns plus the primary department name and role names,
 * both looked up in batch for the whole page.
 */
package com.crm.auth.domain.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class UserListDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    @Schema(description = "用户ID")
    private Long id;

    @Schema(description = "姓名")
    private String name;

    @Schema(description = "手机号")
    private String mobile;

    @Schema(description = "主部门ID")
    private Long deptId;

    @Schema(description = "主部门名称")
    private String deptName;

    /**
     * Role display names; a role link whose role row no longer exists is left out, so this list
     * may be empty.
     */
    @Schema(description = "角色名称")
    private List<String> roleNames;

    @Schema(description = "在职状态 active/resigned")
    private String employmentStatus;

    @Schema(description = "最后登录时间")
    private LocalDateTime lastLoginTime;
}
