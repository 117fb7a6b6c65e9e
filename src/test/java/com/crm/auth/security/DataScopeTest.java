/*
 * Checks that the rows of a @DataScope table a caller sees follow the data_scope values of the
 * caller's roles, both through an HTTP endpoint and through direct mapper calls. setUp builds a
 * department tree and four records, and each test first adds roles with grantScope. Direct mapper
 * calls run outside a request, so those tests set DataVisibilityContext themselves and clear it in
 * finally.
 */
package com.crm.auth.security;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.crm.auth.AuthTestBase;
import com.crm.auth.domain.entity.ScopedRecord;
import com.crm.auth.mapper.ScopedRecordMapper;
import com.crm.auth.mapper.SysRoleMapper;
import com.crm.auth.service.impl.PermissionServiceImpl;
import com.crm.base.security.DataVisibilityContext;
import com.crm.base.security.VisibilityScope;

import net.sf.jsqlparser.parser.ParseException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * 数据权限：请求的可见范围由调用者角色决定，@DataScope 表的查询被过滤
 */
class DataScopeTest extends AuthTestBase {

    @Autowired
    private ScopedRecordMapper recordMapper;
    @Autowired
    private SysRoleMapper sysRoleMapper;
    @Autowired
    private PermissionServiceImpl permissionService;

    private String token;
    private long userId;

    /** 部门 1 ← 2 ← 3 与 4；调用者（李四）主部门 4、兼职部门 2；记录 1 本人所建，2..4 分属部门 4、2、3 */
    @BeforeEach
    void setUp() throws Exception {
        token = login("code-lisi");
        userId = userId("code-lisi");
        // The ancestors column puts 3 under 2 and 2 under 1, while 4 is a separate root;
        // department 1 holds no record.
        jdbc.update("insert into sys_dept (id, parent_id, dept_name, ancestors) values (1, 0, 'a', '0'), (2, 1, 'b', '0,1'), (3, 2, 'c', '0,1,2'), (4, 0, 'd', '0')");
        jdbc.update("update crm_auth_user set dept_id = 4 where id = ?", userId);
        jdbc.update("insert into sys_user_dept (user_id, dept_id) values (?, 2)", userId);
        // The assertions expect ids 1 to 4 in insertion order; record 1 sits in department 9,
        // which is absent from sys_dept, so only the creator check can reach it.
        record(userId, 9L);
        record(99L, 4L);
        record(99L, 2L);
        record(99L, 3L);
    }

    private void record(Long creatorId, Long deptId) {
        ScopedRecord r = new ScopedRecord();
        r.setCreatorId(creatorId);
        r.setOwnerDeptId(deptId);
        recordMapper.insert(r);
    }

    private void grantScope(int... dataScopes) {
        for (int scope : dataScopes) {
            jdbc.update("insert into sys_role (role_name, role_code, data_scope) values ('r', 'ROLE_R', ?)", scope);
            // Takes the id of the role inserted just before, so the two statements must stay
            // paired and in this order.
            jdbc.update("insert into sys_user_role (user_id, role_id) values (?, last_insert_id())", userId);
        }
    }

    private void assertVisible(Integer... ids) throws Exception {
        call(token, get("/test/scoped-records")).andExpect(jsonPath("$", containsInAnyOrder(ids)));
        // Once the request is done the context must report ALL_VISIBLE again, so the caller's
        // scope does not stay set afterwards.
        assertThat(DataVisibilityContext.currentScope()).isEqualTo(VisibilityScope.ALL_VISIBLE);
    }

    @Test
    void selfSeesOwnRows() throws Exception {
        grantScope(1);
        assertVisible(1);
    }

    @Test
    void deptSeesPrimaryAndPartTimeDepartments() throws Exception {
        // Scope 2 covers department 4 (primary) and department 2 (part-time) but not 3 below 2,
        // which gives records 2 and 3.
        grantScope(2);
        assertVisible(2, 3);
    }

    @Test
    void deptAndChildIncludesDescendantsAndWidestRoleWins() throws Exception {
        // Scopes 1, 5 and 3 give records 2, 3 and 4 but not the caller's own record 1, so the
        // scopes are not merged: only scope 3, over departments 4, 2 and 3, applies.
        grantScope(1, 5, 3);
        assertVisible(2, 3, 4);
    }

    @Test
    void allSeesEverything() throws Exception {
        grantScope(2, 4);
        assertVisible(1, 2, 3, 4);
    }

    @Test
    void noRoleOrCustomSeesNothingButOtherTablesStayWhole() throws Exception {
        assertVisible();
        grantScope(5);
        assertVisible();
        // sys_role has no @DataScope, so its count stays whole although this scope sees no
        // records.
        DataVisibilityContext.set(permissionService.getVisibilityScope(userId));
        try {
            assertThat(sysRoleMapper.selectCount(null)).isEqualTo(2);
        } finally {
            DataVisibilityContext.clear();
        }
    }

    @Test
    void unparsableQueryOnScopedTableIsRefused() {
        grantScope(1);
        DataVisibilityContext.set(permissionService.getVisibilityScope(userId));
        try {
            // The appended clause yields SQL that JSqlParser cannot parse, and the query on the
            // scoped table then fails instead of running.
            assertThatThrownBy(() -> recordMapper.selectList(new QueryWrapper<ScopedRecord>().last("LOCK IN SHARE MODE")))
                    .hasRootCauseInstanceOf(ParseException.class);
        } finally {
            DataVisibilityContext.clear();
        }
    }

    @Test
    void pagingCountsFilteredRows() {
        grantScope(3);
        DataVisibilityContext.set(permissionService.getVisibilityScope(userId));
        try {
            // Scope 3 sees records 2, 3 and 4, so a total of 3 shows the count is filtered too,
            // while page 1 of size 2 holds two rows.
            Page<ScopedRecord> page = recordMapper.selectPage(new Page<>(1, 2), null);
            assertThat(page.getTotal()).isEqualTo(3);
            assertThat(page.getRecords()).hasSize(2);
        } finally {
            DataVisibilityContext.clear();
        }
    }
}
