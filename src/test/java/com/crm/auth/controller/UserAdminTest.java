/*
 * Integration tests for user administration: the filtered user page, role and department
 * assignment, and per-department stats. Before each test three users exist, the admin plus two
 * others, and the assign helper posts alternating name and value parameters as the admin.
 */
package com.crm.auth.controller;

import com.crm.auth.AuthTestBase;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * 用户角色与部门分配、用户列表与统计
 */
class UserAdminTest extends AuthTestBase {

    private String admin;

    @BeforeEach
    void setUp() throws Exception {
        admin = adminToken();
        login("code-lisi");
        login("code-wangwu");
    }

    private ResultActions page(String json) throws Exception {
        return call(admin, post("/api/system/users/page").contentType(MediaType.APPLICATION_JSON).content(json));
    }

    private ResultActions assign(String url, String... params) throws Exception {
        var request = post("/api/system/users/" + url);
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return call(admin, request);
    }

    @Test
    void assignedRolesLeaveTheUnassignedListAndGrantTheRole() throws Exception {
        // Users without roles are listed as unassigned; granting role 1, the seeded admin role,
        // moves the second user out of that list and lets that user read the stats endpoint.
        page("{\"employmentStatus\":\"unassigned\"}").andExpect(jsonPath("$.data.records[*].name", contains("李四", "王五")));
        assign("assign-roles", "userId", String.valueOf(userId("code-lisi")), "roleIds", "1").andExpect(status().isOk());
        page("{\"employmentStatus\":\"unassigned\"}").andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.records[0].name").value("王五"));
        // active counts all three users, and with size 1 the single record returned carries the
        // admin role name.
        page("{\"employmentStatus\":\"active\",\"size\":1}").andExpect(jsonPath("$.data.total").value(3))
                .andExpect(jsonPath("$.data.records[0].roleNames", contains("管理员")));
        call(login("code-lisi"), get("/api/system/users/stats")).andExpect(status().isOk());
    }

    @Test
    void usersOfADeptAndItsDescendantsAreListedAndCounted() throws Exception {
        // Depts are inserted directly: 1 is a root with child 2 and grandchild 3, and 4 is a
        // separate root.
        jdbc.update("insert into sys_dept (id, parent_id, dept_name, ancestors) values (1, 0, '总部', '0'), (2, 1, '销售部', '0,1'), (3, 2, '华东组', '0,1,2'), (4, 0, '分公司', '0')");
        login("code-zhaoliu");
        // The second user sits in dept 2, the third in 4 plus extra dept 3, the fourth in 4 only;
        // assigning the nonexistent dept 9 fails with its own code.
        assign("assign-depts", "userId", String.valueOf(userId("code-lisi")), "primaryDeptId", "2");
        assign("assign-depts", "userId", String.valueOf(userId("code-wangwu")), "primaryDeptId", "4", "deptIds", "3");
        assign("assign-depts", "userId", String.valueOf(userId("code-zhaoliu")), "primaryDeptId", "4");
        assign("assign-depts", "userId", String.valueOf(userId("code-zhaoliu")), "deptIds", "9")
                .andExpect(jsonPath("$.code").value(61005));
        jdbc.update("update crm_auth_user set employment_status = 'resigned' where name = '王五'");
        // The resigned third user is still listed: dept 1 covers 2 and 3, so it lists the second
        // and third users, and deptName shows the primary dept 2.
        page("{\"deptId\":1}").andExpect(jsonPath("$.data.records[*].name", contains("李四", "王五")))
                .andExpect(jsonPath("$.data.records[0].deptName").value("销售部"));
        // Dept 3 matches only through the extra department assignment.
        page("{\"deptId\":3}").andExpect(jsonPath("$.data.records[*].name", contains("王五")));
        // With deptId the stats are limited to that dept and its descendants, three depts here;
        // without it they cover all four depts.
        call(admin, get("/api/system/users/stats").param("deptId", "1"))
                .andExpect(jsonPath("$.data.deptCount").value(3))
                .andExpect(jsonPath("$.data.activeCount").value(1))
                .andExpect(jsonPath("$.data.resignedCount").value(1))
                .andExpect(jsonPath("$.data.unassignedCount").value(1));
        call(admin, get("/api/system/users/stats"))
                .andExpect(jsonPath("$.data.deptCount").value(4))
                .andExpect(jsonPath("$.data.activeCount").value(3));
    }

    @Test
    void loginRangeBoundsWholeDaysAndLeavesOutNeverLoggedIn() throws Exception {
        // A user who never logged in counts only when no login range is set; a range from today to
        // today includes today's logins, so the bounds cover whole days, and a range ending
        // yesterday matches none.
        jdbc.update("insert into crm_auth_user (name, employment_status) values ('从未登录', 'active')");
        String today = LocalDate.now().toString();
        page("{\"loginFrom\":\"" + today + "\",\"loginTo\":\"" + today + "\"}").andExpect(jsonPath("$.data.total").value(3));
        page("{\"loginTo\":\"" + LocalDate.now().minusDays(1) + "\"}").andExpect(jsonPath("$.data.total").value(0));
        page("{}").andExpect(jsonPath("$.data.total").value(4));
    }

    @Test
    void nonAdminIsForbiddenOnAdminOnlyEndpoints() throws Exception {
        // A plain user is forbidden on role assignment, the user page and the stats.
        String user = login("code-lisi");
        call(user, post("/api/system/users/assign-roles").param("userId", "1").param("roleIds", "1"))
                .andExpect(status().isForbidden());
        call(user, post("/api/system/users/page").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isForbidden());
        call(user, get("/api/system/users/stats")).andExpect(status().isForbidden());
    }
}
