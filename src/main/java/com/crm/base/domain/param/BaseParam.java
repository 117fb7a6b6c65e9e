/*
 * Paging input that falls back to page 1 and 10 rows when the caller omits them.
 */
package com.crm.base.domain.param;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 分页查询基类
 */
@Data
public class BaseParam {

    @Schema(description = "页码，从 1 开始")
    private long current = 1;

    @Schema(description = "每页条数")
    private long size = 10;
}
