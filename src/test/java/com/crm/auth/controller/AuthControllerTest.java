/*
 * Exercises login through the DingTalk stub, token checks, renewal and logout end to end over
 * MockMvc, asserting both the HTTP status and the code in the Result body and checking persisted
 * rows and Redis keys directly.
 */
package com.crm.auth.controller;

import cn.hutool.jwt.JWTUtil;

import com.crm.auth.AuthTestBase;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * 登录、token 认证、退出与当前用户，经钉钉替身
 */
class AuthControllerTest extends AuthTestBase {

    @Autowired
    private StringRedisTemplate redis;

    @Test
    void loginBindsOneUserPerPersonAndMeAnswersOwnData() throws Exception {
        String first = login("code-zhangsan");
        String other = login("code-lisi");
        String again = login("code-zhangsan");
        // Two logins of the same person yield different tokens yet one user row; the count of 2
        // covers the two distinct people.
        assertThat(first).isNotEqualTo(again);
        call(again, get("/api/auth/me")).andExpect(jsonPath("$.data.id").value(userId("code-zhangsan")))
                .andExpect(jsonPath("$.data.name").value("张三"))
                .andExpect(jsonPath("$.data.mobile").value("13800000001"));
        call(other, get("/api/auth/me")).andExpect(jsonPath("$.data.name").value("李四"));
        assertThat(jdbc.queryForObject("select count(*) from crm_auth_user", Long.class)).isEqualTo(2);
        assertThat(jdbc.queryForObject("select last_login_time from crm_auth_user where name = '李四'", Object.class)).isNotNull();
    }

    @Test
    void userWithSameMobileIsBoundInsteadOfCreated() throws Exception {
        // A row already holding the stub's mobile number is reused: the login adopts its name and
        // department 7 instead of inserting a second row.
        jdbc.update("insert into crm_auth_user (name, mobile, dept_id) values ('张三（已有）', '13800000001', 7)");
        String token = login("code-zhangsan");
        call(token, get("/api/auth/me")).andExpect(jsonPath("$.data.name").value("张三（已有）"))
                .andExpect(jsonPath("$.data.deptId").value(7));
        assertThat(jdbc.queryForObject("select count(*) from crm_auth_user", Long.class)).isEqualTo(1);
    }

    @Test
    void loginErrorsAnswerTheirCodes() throws Exception {
        // code-guest, two unsupported login types, an unknown code and a blank code each map to
        // their own code in the body, the blank one failing validation with 400.
        loginExpect("dingtalk", "code-guest", 61008);
        loginExpect("wecom", "code-zhangsan", 61001);
        loginExpect("qq", "code-zhangsan", 61001);
        loginExpect("dingtalk", "no-such-code", 61002);
        loginExpect("dingtalk", " ", 400).andExpect(jsonPath("$.msg").value("authCode 不能为空"));
        // A disabled user with the same mobile makes login fail with its own code; since the
        // mixed-case type reaches that check instead of the unsupported-type code, the type match
        // ignores case.
        jdbc.update("insert into crm_auth_user (name, mobile, enabled) values ('张三', '13800000001', 0)");
        loginExpect("DingTalk", "code-zhangsan", 61003);
    }

    private ResultActions loginExpect(String type, String code, int expected) throws Exception {
        return mvc.perform(post("/api/auth/login/" + type).contentType(MediaType.APPLICATION_JSON)
                .content("{\"authCode\":\"" + code + "\"}")).andExpect(jsonPath("$.code").value(expected));
    }

    @Test
    void logoutRevokesTheToken() throws Exception {
        String token = login("code-lisi");
        call(token, post("/api/auth/logout")).andExpect(status().isOk());
        // Logout revokes the token on the server side, so the same token now gets HTTP 401 and
        // body code 401.
        call(token, get("/api/auth/me")).andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.code").value(401));
    }

    @Test
    void tokenNearExpiryIsRenewedOnUse() throws Exception {
        String token = login("code-lisi");
        // The Redis key is built from the token's jti claim; its TTL is cut to one day so the next
        // use must renew it, which the check of more than six days remaining confirms.
        String key = "crm:auth:token:" + JWTUtil.parseToken(token).getPayload("jti");
        redis.expire(key, 1, TimeUnit.DAYS);
        call(token, get("/api/auth/me")).andExpect(status().isOk());
        assertThat(redis.getExpire(key, TimeUnit.SECONDS)).isGreaterThan(TimeUnit.DAYS.toSeconds(6));
    }

    @Test
    void requestsNeedAValidTokenAndAdminEndpointsTheAdminRole() throws Exception {
        // No token, a tampered token, and a missing ROLE_ADMIN on an admin endpoint are each
        // refused, the last with 403 in both status and body.
        mvc.perform(get("/api/system/depts/tree")).andExpect(status().isUnauthorized());
        call(login("code-lisi") + "x", get("/api/auth/me")).andExpect(status().isUnauthorized());
        call(login("code-lisi"), get("/api/system/users/stats")).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value(403));
        String admin = adminToken();
        call(admin, get("/api/system/users/stats")).andExpect(status().isOk());
        call(admin, get("/api/auth/me")).andExpect(jsonPath("$.data.roles", contains("ROLE_ADMIN")));
    }
}
