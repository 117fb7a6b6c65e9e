/*
 * Login request body carrying one third-party authorization code, which validation rejects when
 * null, empty or whitespace-only.
 */
package com.crm.auth.domain.param;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class LoginParam {

    @Schema(description = "三方授权码（钉钉扫码回调携带的 authCode）")
    @NotBlank(message = "authCode 不能为空")
    private String authCode;

}
