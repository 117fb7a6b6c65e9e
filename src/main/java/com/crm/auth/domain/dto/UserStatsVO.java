/*
 * Serializable holder for the user statistics result, combining a department count with user
 * counts by status. Lombok generates accessors, equals, hashCode, toString, a no-arg constructor
 * and an all-args constructor that takes the fields in declaration order.
 */
package com.crm.auth.domain.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class UserStatsVO implements Serializable {
    private static final long serialVersionUID = 1L;

    @Schema(description = "部门数（选中节点及其子孙）")
    private int deptCount;

    @Schema(description = "在职用户数")
    private long activeCount;

    @Schema(description = "离职用户数")
    private long resignedCount;

    @Schema(description = "待分配用户数（在职且无角色）")
    private long unassignedCount;
}
