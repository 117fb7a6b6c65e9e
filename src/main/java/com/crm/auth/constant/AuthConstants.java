/*
 * Shared constants for authentication: the bearer-token header and prefix, cache key prefixes, JWT
 * claim names, employment-status values used as query filters, and business error codes.
 */
package com.crm.auth.constant;

public interface AuthConstants {

    String TOKEN_HEADER = "Authorization";
    String TOKEN_PREFIX = "Bearer ";
    /**
     * Prefixes ending in a colon are meant to have an identifier appended. The corporate token key
     * is a complete key with no suffix.
     */
    String LOGIN_TOKEN_KEY = "crm:auth:token:";
    String JWT_KEY_JTI = "jti";
    String JWT_KEY_USER_ID = "userId";
    String PERM_KEY_PREFIX = "crm:auth:perm:";
    String DINGTALK_CORP_TOKEN_KEY = "crm:auth:dingtalk:corp-token";

    /** 在职状态：在职 */
    String EMPLOYMENT_ACTIVE = "active";
    /** 在职状态：离职 */
    String EMPLOYMENT_RESIGNED = "resigned";
    /** 查询条件：待分配（在职且无角色） */
    String EMPLOYMENT_UNASSIGNED = "unassigned";

    /**
     * All business error codes fall in the 61001 to 61008 range.
     */
    int CODE_UNSUPPORTED_LOGIN_TYPE = 61001;
    int CODE_THIRD_PARTY_AUTH_FAIL = 61002;

    /** 账号已禁用 */
    int CODE_USER_DISABLED = 61003;
    /** 部门分配范围非法 */
    int CODE_DEPT_ASSIGN_INVALID = 61004;
    /** 部门不存在 */
    int CODE_DEPT_NOT_EXIST = 61005;
    /** 部门下仍有成员 */
    int CODE_DEPT_HAS_MEMBER = 61006;
    /** 部门移动非法 */
    int CODE_DEPT_MOVE_INVALID = 61007;
    /** 操作对象不属于当前组织 */
    int CODE_NOT_ORG_MEMBER = 61008;
}
