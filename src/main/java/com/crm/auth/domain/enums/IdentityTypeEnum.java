/*
 * Lists the values stored in crm_auth_identity.identity_type, each holding a lowercase string.
 */
package com.crm.auth.domain.enums;

import com.crm.base.domain.enums.HasValueEnum;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * 第三方身份标识类型（对应 crm_auth_identity.identity_type 字段）。
 * key 统一小写（dingtalk/wecom）。
 */
@Getter
@RequiredArgsConstructor
public enum IdentityTypeEnum implements HasValueEnum<String> {
    DINGTALK("dingtalk"),
    WECOM("wecom");

    private final String value;

    /**
     * Always returns false, whichever constant it is called on.
     */
    public boolean caseCompare() {
        return false;
    }
}
