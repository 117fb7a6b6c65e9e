/*
 * Test-only endpoint listing the ids the mapper returns for an unconditioned select, so any
 * narrowing comes from the application's filters and interceptors rather than from the query.
 */
package com.crm.auth.controller;

import com.crm.auth.mapper.ScopedRecordMapper;
import com.crm.base.domain.entity.BaseEntity;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 测试端点：经程序自身的过滤器与拦截器查询测试实体
 */
@RestController
@RequiredArgsConstructor
public class ScopedRecordController {

    private final ScopedRecordMapper mapper;

    @GetMapping("/test/scoped-records")
    public List<Long> list() {
        return mapper.selectList(null).stream().map(BaseEntity::getId).toList();
    }
}
