/*
 * Starts the Spring Boot application, scanning components under com.crm and registering the
 * MyBatis mapper interfaces found in com.crm.auth.mapper.
 */
package com.crm.auth;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 认证与权限服务启动类
 */
@SpringBootApplication(scanBasePackages = "com.crm")
@MapperScan("com.crm.auth.mapper")
public class AuthApplication {

    public static void main(String[] args) {
        SpringApplication.run(AuthApplication.class, args);
    }
}
