/*
 * Binds the crm.auth configuration prefix into one bean that holds the JWT settings, extra URL
 * patterns to leave open, and DingTalk client credentials and API hosts. The nested groups and the
 * list start non-null, so callers can read them even when nothing is configured.
 */
package com.crm.auth.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "crm.auth")
public class AuthProperties {

    private Jwt jwt = new Jwt();
    private List<String> ignoreUrls = new ArrayList<>();
    private DingTalk dingtalk = new DingTalk();

    @Data
    public static class Jwt {
        private String secret = "crm-default-secret-change-me-in-prod!!";
        /**
         * Token lifetime in days, 7 unless configured.
         */
        private int ttlDays = 7;
    }

    @Data
    public static class DingTalk {
        private String clientId;
        private String clientSecret;
        /** 开放平台新版接口地址 */
        private String apiHost = "https://api.dingtalk.com";
        /** 开放平台旧版接口地址 */
        private String oapiHost = "https://oapi.dingtalk.com";
    }
}
