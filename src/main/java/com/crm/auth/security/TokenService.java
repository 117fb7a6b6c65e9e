package com.crm.auth.security;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.jwt.JWT;
import cn.hutool.jwt.JWTUtil;

import com.crm.auth.config.AuthProperties;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Token 签发 / 校验 / 吊销 / 滑动续期。
 *
 * 结构 = JWT 壳 + Redis 索引：
 *  - 登录签发：生成 jti（uuid），jti + userId 进 Claims，按 jti Redis 存 AuthLoginUser；
 *  - 鉴权：验签后取 jti → 查 Redis（权威真相源）；
 *  - 滑动：剩余 ttl < 1/2 总 ttl 时刷新到 ttlDays；
 *  - 吊销：删 Redis key → token 立即失效；JWT 壳本身不过期（过期由 ttlDays 在 Redis 侧统一管控）。
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TokenService {

    private static final String REDIS_TOKEN_PREFIX = "crm:auth:token:";
    private static final String CLAIM_JTI = "jti";
    private static final String CLAIM_USER_ID = "userId";

    private final AuthProperties authProperties;
    private final StringRedisTemplate stringRedisTemplate;

    /** token 解析失败累计计数，仅用于限频打日志 */
    private final AtomicInteger parseFailCount = new AtomicInteger(0);

    /** 签发 token：返回 JWT，并把 AuthLoginUser 按 jti 落 Redis */
    public String createToken(AuthLoginUser loginUser) {
        String jti = IdUtil.fastSimpleUUID();
        long ttlDays = authProperties.getJwt().getTtlDays();

        Map<String, Object> payload = new HashMap<>();
        payload.put(CLAIM_JTI, jti);
        payload.put(CLAIM_USER_ID, loginUser.getUserId());
        // payload 仅 jti + userId：token 有效期由 Redis 管控，JWT 壳自身不带 exp
        String token = JWTUtil.createToken(payload, secretBytes());

        stringRedisTemplate.opsForValue().set(redisKey(jti), JSONUtil.toJsonStr(loginUser),
                ttlDays, TimeUnit.DAYS);
        return token;
    }

    /**
     * 校验 token：解析 → Redis 查 → 命中返回 AuthLoginUser 并按需滑动续期；未命中 → null
     */
    public AuthLoginUser verifyToken(String token) {
        String jti = parseJti(token);
        if (jti == null) {
            return null;
        }
        String key = redisKey(jti);
        String json = stringRedisTemplate.opsForValue().get(key);
        if (StrUtil.isBlank(json)) {
            return null;
        }

        long ttlDays = authProperties.getJwt().getTtlDays();
        Long remainSeconds = stringRedisTemplate.getExpire(key, TimeUnit.SECONDS);
        if (remainSeconds != null && remainSeconds > 0 && remainSeconds < TimeUnit.DAYS.toSeconds(ttlDays) / 2) {
            // 剩余活期不足一半 → 滑动续期
            stringRedisTemplate.expire(key, ttlDays, TimeUnit.DAYS);
        }
        return JSONUtil.toBean(json, AuthLoginUser.class);
    }

    /** 吊销 token，删 Redis key → token 立即失效 */
    public void removeToken(String token) {
        String jti = parseJti(token);
        if (jti != null) {
            stringRedisTemplate.delete(redisKey(jti));
        }
    }

    /**
     * 验签 + 取 jti。只校验签名，不验 exp：token 过期由 Redis 键 TTL（ttlDays）管控。
     * 任何签名/格式异常 → null（视为未登录，不抛 500）。
     * 计数静默防护：仅每 100 次失败中的首次(第1/101/201…)记摘要，避免刷屏。
     */
    private String parseJti(String token) {
        if (StrUtil.isBlank(token)) {
            return null;
        }
        try {
            if (!JWTUtil.verify(token, secretBytes())) {
                return null;
            }
            JWT jwt = JWTUtil.parseToken(token);
            Object jti = jwt.getPayload(CLAIM_JTI);
            return jti != null ? jti.toString() : null;
        } catch (Exception e) {
            int n = parseFailCount.incrementAndGet();
            if (n % 100 == 1) {
                log.warn("token 解析失败(累计{}次)，最近原因: {}", n, e.getMessage());
            }
            return null;
        }
    }

    private byte[] secretBytes() {
        return authProperties.getJwt().getSecret().getBytes(StandardCharsets.UTF_8);
    }

    private String redisKey(String jti) {
        return REDIS_TOKEN_PREFIX + jti;
    }
}
