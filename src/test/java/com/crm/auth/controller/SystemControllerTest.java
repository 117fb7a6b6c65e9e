/*
 * Integration tests for the admin menu, role and department endpoints and for first-start seeding,
 * run with an admin token created before each test. The helpers post form parameters given as
 * alternating name and value pairs and check the body code, and count counts rows in a table with
 * an optional where clause.
 */
package com.crm.auth.controller;

import com.crm.auth.AuthTestBase;
import com.crm.auth.config.DataInitializer;
import com.crm.auth.domain.entity.SysDept;
import com.crm.auth.service.ISysDeptService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * 菜单、角色、部门管理端点与首次启动初始化
 */
class SystemControllerTest extends AuthTestBase {

    @Autowired
    private DataInitializer dataInitializer;
    @Autowired
    private ISysDeptService sysDeptService;

    private String admin;

    @BeforeEach
    void setUp() throws Exception {
        admin = adminToken();
    }

    private void ok(String url, String... params) throws Exception {
        code(url, 200, params);
    }

    /**
     * params must hold name then value pairs; an odd count throws on the missing value.
     */
    private void code(String url, int expected, String... params) throws Exception {
        var request = post("/api/system/" + url);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        call(admin, request).andExpect(jsonPath("$.code").value(expected));
    }

    private long count(String sql) {
        // The argument is appended after from, so it may carry a where clause.
        return jdbc.queryForObject("select count(*) from " + sql, Long.class);
    }

    @Test
    void firstStartSeedsOnceAndAdminSeesTheSeededMenuTree() throws Exception {
        // The seed gives one role, one top-level menu and four role-menu links; running the
        // initializer again still leaves four menus, so seeding does not repeat.
        assertThat(count("sys_role")).isEqualTo(1);
        assertThat(count("sys_menu where parent_id = 0")).isEqualTo(1);
        assertThat(count("sys_role_menu")).isEqualTo(4);
        dataInitializer.run();
        assertThat(count("sys_menu")).isEqualTo(4);
        // 第二个角色也绑定目录，菜单仍只出现一次
        ok("roles/save", "roleName", "销售", "roleCode", "ROLE_SALES");
        ok("roles/assign-menus", "roleId", "2", "menuIds", "1");
        jdbc.update("insert into sys_user_role (user_id, role_id) values (?, 2)", userId("code-zhangsan"));
        call(admin, get("/api/system/menus/tree"))
                .andExpect(jsonPath("$.data[*].menuName", contains("系统管理")))
                .andExpect(jsonPath("$.data[0].children[*].menuName", contains("角色管理", "菜单管理", "部门管理")));
        // A user with no roles gets an empty menu tree.
        call(login("code-lisi"), get("/api/system/menus/tree")).andExpect(jsonPath("$.data", empty()));
    }

    @Test
    void menusAreSavedUpdatedAndDeleted() throws Exception {
        // The new menu gets id 5 after the four seeded ones; saving with that id updates instead
        // of inserting, and deleting it brings the count back to four.
        ok("menus/save", "menuName", "客户", "menuType", "1", "sort", "9");
        ok("menus/save", "id", "5", "menuName", "客户管理", "menuType", "1");
        assertThat(jdbc.queryForObject("select menu_name from sys_menu where id = 5", String.class)).isEqualTo("客户管理");
        ok("menus/delete", "id", "5");
        assertThat(count("sys_menu")).isEqualTo(4);
    }

    @Test
    void rolesArePagedAssignedMenusAndDeletedWithTheirLinks() throws Exception {
        ok("roles/save", "roleName", "销售", "roleCode", "ROLE_SALES");
        ok("roles/save", "roleName", "销售经理", "roleCode", "ROLE_SALES_MGR", "dataScope", "3");
        // Three roles counting the seeded admin, paged two per page, and the keyword filter
        // matches only one of them.
        call(admin, post("/api/system/roles/page").param("size", "2"))
                .andExpect(jsonPath("$.data.total").value(3))
                .andExpect(jsonPath("$.data.records.length()").value(2));
        call(admin, post("/api/system/roles/page").param("keyword", "经理"))
                .andExpect(jsonPath("$.data.total").value(1));
        // Assigning again replaces the earlier links instead of adding to them, and the spaced
        // list "3, 4" is still parsed, leaving menus 3 and 4; deleting the role removes those
        // links too.
        ok("roles/assign-menus", "roleId", "3", "menuIds", "1,2");
        ok("roles/assign-menus", "roleId", "3", "menuIds", "3, 4");
        call(admin, get("/api/system/roles/menus").param("roleId", "3")).andExpect(jsonPath("$.data", contains(3, 4)));
        ok("roles/delete", "id", "3");
        assertThat(count("sys_role")).isEqualTo(2);
        assertThat(count("sys_role_menu where role_id = 3")).isZero();
    }

    @Test
    void deptTreeIsSortedAndMovesRewriteDescendantAncestors() throws Exception {
        // Depts get ids 1 to 5 in save order; siblings are ordered by sort, so the sort 1 child
        // comes before the sort 2 child, and ancestors holds the path from 0 down to the parent.
        ok("depts/save", "deptName", "总部");
        ok("depts/save", "deptName", "销售部", "parentId", "1", "sort", "2");
        ok("depts/save", "deptName", "市场部", "parentId", "1", "sort", "1");
        ok("depts/save", "deptName", "华东组", "parentId", "2");
        ok("depts/save", "deptName", "上海组", "parentId", "4");
        call(admin, get("/api/system/depts/tree"))
                .andExpect(jsonPath("$.data[0].children[*].deptName", contains("市场部", "销售部")))
                .andExpect(jsonPath("$.data[0].children[1].children[0].children[0].ancestors").value("0,1,2,4"));
        // Moving dept 2 under 3 rewrites its own ancestors from 0,1 to 0,1,3 and every
        // descendant's as well: 4 becomes 0,1,3,2 and 5 becomes 0,1,3,2,4.
        ok("depts/save", "id", "2", "deptName", "销售部", "parentId", "3");
        assertThat(jdbc.queryForList("select ancestors from sys_dept order by id", String.class))
                .containsExactly("0", "0,1,3", "0,1", "0,1,3,2", "0,1,3,2,4");
        // Moving a dept under its own descendant or under itself is refused with one code, and a
        // parent that does not exist with another.
        code("depts/save", 61007, "id", "2", "deptName", "销售部", "parentId", "5");
        code("depts/save", 61007, "id", "2", "deptName", "销售部", "parentId", "2");
        code("depts/save", 61005, "deptName", "孤儿", "parentId", "99");
    }

    @Test
    void nonAdminCannotChangeRolesMenusOrDepts() throws Exception {
        // Each admin write is forbidden for a plain user, and the counts afterwards show none of
        // them took effect.
        String user = login("code-lisi");
        for (String url : new String[] {"roles/save?roleName=x&roleCode=ROLE_ADMIN", "roles/delete?id=1",
                "roles/assign-menus?roleId=1&menuIds=1", "menus/delete?id=1", "depts/save?deptName=x",
                "users/assign-depts?userId=1&primaryDeptId=1"}) {
            call(user, post("/api/system/" + url)).andExpect(status().isForbidden());
        }
        assertThat(count("sys_role")).isEqualTo(1);
        assertThat(count("sys_role_menu")).isEqualTo(4);
        assertThat(count("sys_menu")).isEqualTo(4);
        assertThat(count("sys_dept")).isZero();
    }

    @Test
    void deptSavedWithoutParentIsTopLevelAndKeepsItsParentOnUpdate() {
        SysDept top = new SysDept();
        top.setDeptName("总部");
        // Saved directly through the service: a dept without a parent gets parent 0 and ancestors
        // 0, and renaming the child without a parentId keeps parent 1 and ancestors 0,1.
        sysDeptService.saveOrUpdate(top);
        SysDept child = new SysDept();
        child.setDeptName("销售部");
        child.setParentId(top.getId());
        sysDeptService.saveOrUpdate(child);
        SysDept rename = new SysDept();
        rename.setId(child.getId());
        rename.setDeptName("销售中心");
        sysDeptService.saveOrUpdate(rename);
        assertThat(jdbc.queryForList("select concat(parent_id, '|', ancestors) from sys_dept order by id", String.class))
                .containsExactly("0|0", "1|0,1");
        // The child ids of a dept include the dept itself.
        assertThat(sysDeptService.getChildDeptIds(1L)).containsExactly(1L, 2L);
    }

    @Test
    void deptWithMembersIsNotDeleted() throws Exception {
        ok("depts/save", "deptName", "销售部");
        ok("depts/save", "deptName", "市场部");
        ok("depts/save", "deptName", "空部门");
        long user = userId("code-zhangsan");
        // The user's primary dept is 1 and the extra dept is 2; both count as membership and block
        // deletion, while the empty dept 3 is deleted.
        ok("users/assign-depts", "userId", String.valueOf(user), "primaryDeptId", "1", "deptIds", "2");
        code("depts/delete", 61006, "id", "1");
        code("depts/delete", 61006, "id", "2");
        ok("depts/delete", "id", "3");
        assertThat(count("sys_dept")).isEqualTo(2);
    }
}
