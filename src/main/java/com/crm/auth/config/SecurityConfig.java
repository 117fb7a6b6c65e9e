/*
 * Builds a stateless Spring Security filter chain with CSRF off and no HTTP session, and places
 * JwtAuthenticationFilter ahead of the username-password filter. Preflight OPTIONS requests, the
 * built-in open paths and any configured crm.auth ignore-urls patterns are permitted, and every
 * other request must be authenticated. SecurityExceptionHandlers answers both unauthenticated and
 * access-denied cases, and @EnableMethodSecurity also enables annotation-based checks on methods.
 */
package com.crm.auth.config;

import com.crm.auth.security.JwtAuthenticationFilter;
import com.crm.auth.security.SecurityExceptionHandlers;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity
@RequiredArgsConstructor
public class SecurityConfig {

    /** 永久放行的路径 */
    private static final String[] DEFAULT_IGNORE_URLS = {
            "/api/auth/login/**",
            "/doc.html",
            "/webjars/**",
            "/v3/api-docs/**",
            "/swagger-ui/**",
            "/swagger-resources/**",
            "/favicon.ico",
            "/error"
    };

    private final JwtAuthenticationFilter jwtAuthenticationFilter;
    private final SecurityExceptionHandlers securityExceptionHandlers;
    private final AuthProperties authProperties;

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        http
            .csrf(csrf -> csrf.disable())
            .sessionManagement(session -> session.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .authorizeHttpRequests(auth -> {
                // OPTIONS 预检请求
                auth.requestMatchers(HttpMethod.OPTIONS, "/**").permitAll();
                // 默认放行
                auth.requestMatchers(DEFAULT_IGNORE_URLS).permitAll();
                // 配置化放行
                if (!authProperties.getIgnoreUrls().isEmpty()) {
                    // Configured patterns are added after the defaults and before anyRequest().
                    // anyRequest() must stay last because Spring Security rejects matchers
                    // registered after it, and rules are matched in registration order, so every
                    // permitAll entry has to come first.
                    auth.requestMatchers(authProperties.getIgnoreUrls().toArray(String[]::new)).permitAll();
                }
                // 其他全部需要认证
                auth.anyRequest().authenticated();
            })
            .exceptionHandling(handler -> handler
                    .authenticationEntryPoint(securityExceptionHandlers)
                    .accessDeniedHandler(securityExceptionHandlers))
            .addFilterBefore(jwtAuthenticationFilter, UsernamePasswordAuthenticationFilter.class);

        return http.build();
    }
}
