/*
 * Shared base for the integration tests: it boots the whole application against the test database,
 * Redis database 1 and a local DingTalk stub, wipes and reseeds all data before each test, and
 * offers helpers to log in through the stub, look up user ids and send requests that carry a
 * bearer token.
 */
package com.crm.auth;

import com.crm.auth.config.DataInitializer;
import com.crm.auth.service.DeptTreeCache;
import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * 测试基类：真实 MariaDB（crm_auth_test）、Redis（库 1）与钉钉替身（.ci/services.sh 启动）；每个用例前清空全部表并重新执行初始化。
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:mariadb://localhost:3306/crm_auth_test",
        "spring.data.redis.database=1",
        "crm.auth.dingtalk.client-id=local-client",
        "crm.auth.dingtalk.client-secret=local-secret",
        "crm.auth.dingtalk.api-host=http://127.0.0.1:18080",
        "crm.auth.dingtalk.oapi-host=http://127.0.0.1:18080"
})
@AutoConfigureMockMvc
public abstract class AuthTestBase {

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    private DataInitializer dataInitializer;
    @Autowired
    private DeptTreeCache deptTreeCache;

    @BeforeEach
    void resetData() {
        // Every table the database lists is truncated, so each test starts from the same seeded
        // state regardless of test order.
        jdbc.queryForList("show tables", String.class).forEach(t -> jdbc.execute("truncate table " + t));
        // Dropped after the truncation so no department tree from an earlier test is served from
        // it.
        deptTreeCache.invalidate();
        dataInitializer.run();
    }

    /** 经钉钉替身登录，返回 token */
    protected String login(String authCode) throws Exception {
        String body = mvc.perform(post("/api/auth/login/dingtalk").contentType(MediaType.APPLICATION_JSON)
                .content("{\"authCode\":\"" + authCode + "\"}")).andReturn().getResponse().getContentAsString();
        // The token sits in the data field of the Result envelope.
        return JsonPath.read(body, "$.data.token");
    }

    /** 登录用户的 ID */
    protected long userId(String authCode) {
        // Relies on the stub pairing each auth code with a union id by swapping the code- prefix
        // for union-, e.g. code-lisi maps to union-lisi.
        return jdbc.queryForObject("select user_id from crm_auth_identity where union_id = ?", Long.class,
                authCode.replace("code-", "union-"));
    }

    /** 张三登录并授予管理员角色，返回带 ROLE_ADMIN 的 token */
    protected String adminToken() throws Exception {
        // The first login creates the user so its id exists for the role insert; the second login
        // issues a fresh token after the grant, which is the one carrying ROLE_ADMIN.
        login("code-zhangsan");
        jdbc.update("insert into sys_user_role (user_id, role_id) select ?, id from sys_role where role_code = 'ROLE_ADMIN'",
                userId("code-zhangsan"));
        return login("code-zhangsan");
    }

    /** 带 token 发起请求 */
    protected ResultActions call(String token, MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.header("Authorization", "Bearer " + token));
    }
}
