/*
 * Implements DingTalk login as a third-party strategy. getUserInfo trades an authorization code
 * for a user access token, then trades that token for the user's profile. isOrgMember checks
 * whether the profile's unionId is in the organization directory, using a corporate access token
 * that is shared through one Redis key with a 7000-second expiry and refetched once if the reply
 * says it is invalid. Each protected request helper returns the raw response body and turns
 * non-2xx statuses and other failures into BusinessErrorException. Startup fails if the client id
 * or secret is blank.
 */
package com.crm.auth.service.client;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.crm.auth.config.AuthProperties;
import com.crm.auth.constant.AuthConstants;
import com.crm.auth.domain.enums.IdentityTypeEnum;
import com.crm.base.domain.exception.BusinessErrorException;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 钉钉扫码登录策略实现
 * 使用 Hutool Http 根据 client-id / client-secret 服务端换取用户信息
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class DingTalkAuthClient implements ThirdPartyAuthClient {

    private static final String TOKEN_URL = "/v1.0/oauth2/userAccessToken";
    private static final String USER_INFO_URL = "/v1.0/contact/users/me";
    /** 钉钉企业级凭证获取接口 */
    private static final String CORP_TOKEN_URL = "/v1.0/oauth2/accessToken";
    /** 钉钉通过 unionId 查询员工信息接口 */
    private static final String GET_BY_UNION_ID_URL = "/topapi/user/getbyunionid";
    /**
     * Expiry of the cached corporate token in Redis, in seconds, about 1 hour 56 minutes; a value
     * found under the key is reused without checking its age.
     */
    private static final long CORP_TOKEN_TTL_SECONDS = 7000L;
    /**
     * Applied as the Hutool timeout on every request built below, 10 seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final AuthProperties authProperties;
    /**
     * Holds the corporate token under one shared key, so every instance using the same Redis
     * reuses the same token.
     */
    private final StringRedisTemplate stringRedisTemplate;

    /** 启动期校验：钉钉配置完整性 */
    @PostConstruct
    void validateConfig() {
        AuthProperties.DingTalk dingtalk = authProperties.getDingtalk();
        // Runs once after construction; throwing here aborts bean creation and so application
        // startup, instead of failing on the first login attempt.
        if (StrUtil.isBlank(dingtalk.getClientId()) || StrUtil.isBlank(dingtalk.getClientSecret())) {
            throw new IllegalStateException("钉钉登录已启用但 client-id / client-secret 未配置，"
                    + "请在 crm.auth.dingtalk 中填写或通过环境变量注入");
        }
    }

    @Override
    public IdentityTypeEnum getType() {
        return IdentityTypeEnum.DINGTALK;
    }

    /**
     * {@inheritDoc}
     * <p>两步流程：</p>
     * <ol>
     *   <li>授权码换 accessToken（POST api.dingtalk.com/v1.0/oauth2/userAccessToken）</li>
     *   <li>accessToken 换用户信息（GET api.dingtalk.com/v1.0/contact/users/me）</li>
     * </ol>
     */
    @Override
    public ThirdPartyUserInfo getUserInfo(String authCode) {
        // 第一步：授权码换 accessToken
        String accessToken = fetchUserAccessToken(authCode);
        // 第二步：accessToken 换用户信息
        return fetchUserInfo(accessToken);
    }

    /**
     * {@inheritDoc}
     * <p>钉钉使用 {@code /topapi/user/getbyunionid}：
     * <ol>
     *   <li>获取企业级 access_token（POST api.dingtalk.com/v1.0/oauth2/accessToken）</li>
     *   <li>携带 unionId 查询该员工 userid（POST oapi.dingtalk.com/topapi/user/getbyunionid）</li>
     * </ol>
     * 返回 errcode=0 表示在组织通讯录中；errcode=60121 表示不在组织；其他错误码抛异常。
     * 企业级 token 缓存在 Redis，TTL 7000s。
     * </p>
     */
    @Override
    public boolean isOrgMember(ThirdPartyUserInfo thirdUser) {
        String unionId = thirdUser.getUnionId();
        // A blank unionId is rejected locally, with no remote call.
        if (StrUtil.isBlank(unionId)) {
            log.warn("组织准入校验：unionId 为空，拒绝准入");
            return false;
        }
        // The first attempt uses whatever token Redis holds, which the remote side may no longer
        // accept even while the key is still present.
        String rawBody = requestGetByUnionIdApi(getCorpAccessToken(), unionId);
        // 企业级 token 失效时清缓存重试一次
        if (isTokenInvalid(rawBody)) {
            log.warn("组织准入校验：企业级 token 已失效，清缓存重取重试，unionId={}", unionId);
            // Deleting the key forces getCorpAccessToken to call the token API again. Only one
            // retry happens, so a second invalid-token reply reaches parseOrgMember, whose
            // non-zero errcode branch throws.
            stringRedisTemplate.delete(AuthConstants.DINGTALK_CORP_TOKEN_KEY);
            rawBody = requestGetByUnionIdApi(getCorpAccessToken(), unionId);
        }
        return parseOrgMember(rawBody, unionId);
    }

    /** 判断 errcode 是否为 token 失效（40014 / 42001） */
    private boolean isTokenInvalid(String rawBody) {
        // Only errcode 40014 or 42001 counts here; a body with no errcode, or with any other code,
        // is left to parseOrgMember.
        JSONObject resultJson = JSONUtil.parseObj(rawBody);
        Integer errcode = resultJson.getInt("errcode");
        return errcode != null && (errcode == 40014 || errcode == 42001);
    }

    /**
     * 获取钉钉企业级 access_token（带 Redis 缓存，TTL 7000s，缓存命中时直接返回）
     */
    private String getCorpAccessToken() {
        String cached = stringRedisTemplate.opsForValue().get(AuthConstants.DINGTALK_CORP_TOKEN_KEY);
        if (StrUtil.isNotBlank(cached)) {
            return cached;
        }
        String rawBody = requestCorpTokenApi();
        JSONObject resultJson = JSONUtil.parseObj(rawBody);
        String accessToken = resultJson.getStr("accessToken");
        // A 2xx reply without accessToken is treated as failure and nothing is written to Redis,
        // so the next call asks the API again.
        if (StrUtil.isBlank(accessToken)) {
            log.error("钉钉换取企业级 token 失败，body={}", rawBody);
            throw new BusinessErrorException(AuthConstants.CODE_THIRD_PARTY_AUTH_FAIL, "钉钉企业凭证获取失败，请稍后重试");
        }
        stringRedisTemplate.opsForValue().set(AuthConstants.DINGTALK_CORP_TOKEN_KEY, accessToken, CORP_TOKEN_TTL_SECONDS, TimeUnit.SECONDS);
        return accessToken;
    }

    /** 解析 getbyunionid 响应，返回是否在组织 */
    private boolean parseOrgMember(String rawBody, String unionId) {
        JSONObject resultJson = JSONUtil.parseObj(rawBody);
        Integer errcode = resultJson.getInt("errcode");
        // The checks run in order: a missing errcode throws, 60121 means not a member, any other
        // non-zero code throws, and only 0 reaches the result check.
        if (errcode == null) {
            log.error("组织准入校验响应缺少 errcode：unionId={}, body={}", unionId, rawBody);
            throw new BusinessErrorException(AuthConstants.CODE_THIRD_PARTY_AUTH_FAIL, "钉钉组织归属查询失败，请稍后重试");
        }
        // 60121 = 未找到对应员工（不在组织）
        if (errcode == 60121) {
            log.info("组织准入校验未通过：unionId={}, errcode=60121 未找到对应员工", unionId);
            return false;
        }
        if (errcode != 0) {
            log.error("组织准入校验调用失败：unionId={}, errcode={}, errmsg={}", unionId, errcode, resultJson.getStr("errmsg"));
            throw new BusinessErrorException(AuthConstants.CODE_THIRD_PARTY_AUTH_FAIL, "钉钉组织归属查询失败，请稍后重试");
        }
        // Even with errcode 0, membership needs a result object holding a non-blank userid; for
        // example {"errcode":0,"result":{}} returns false.
        JSONObject result = resultJson.getJSONObject("result");
        boolean isMember = result != null && StrUtil.isNotBlank(result.getStr("userid"));
        if (!isMember) {
            log.info("组织准入校验未通过：unionId={} 在组织通讯录中无 userid", unionId);
        }
        return isMember;
    }

    /** 授权码换 accessToken */
    private String fetchUserAccessToken(String authCode) {
        String rawBody = requestTokenApi(authCode);
        JSONObject resultJson = JSONUtil.parseObj(rawBody);
        String accessToken = resultJson.getStr("accessToken");
        // A non-2xx reply already throws inside requestTokenApi; this check covers a 2xx body that
        // lacks accessToken.
        if (StrUtil.isBlank(accessToken)) {
            log.error("钉钉换取用户token失败，body={}", rawBody);
            throw new BusinessErrorException(AuthConstants.CODE_THIRD_PARTY_AUTH_FAIL, "钉钉授权失败，请重新扫码");
        }
        return accessToken;
    }

    /** accessToken 换用户信息 */
    private ThirdPartyUserInfo fetchUserInfo(String accessToken) {
        String rawBody = requestUserInfoApi(accessToken);
        JSONObject resultJson = JSONUtil.parseObj(rawBody);
        // unionId is the only required field; openId, nick, avatarUrl, mobile and email are copied
        // as found and are null when absent.
        String unionId = resultJson.getStr("unionId");
        if (StrUtil.isBlank(unionId)) {
            log.error("钉钉查询用户信息失败，body={}", rawBody);
            throw new BusinessErrorException(AuthConstants.CODE_THIRD_PARTY_AUTH_FAIL, "获取钉钉用户信息失败，请重新扫码");
        }

        ThirdPartyUserInfo info = new ThirdPartyUserInfo();
        info.setUnionId(unionId);
        info.setOpenId(resultJson.getStr("openId"));
        info.setNick(resultJson.getStr("nick"));
        info.setAvatar(resultJson.getStr("avatarUrl"));
        info.setMobile(resultJson.getStr("mobile"));
        info.setEmail(resultJson.getStr("email"));
        return info;
    }

    /**
     * 调用钉钉换取用户访问令牌接口（POST）。
     */
    protected String requestTokenApi(String authCode) {
        AuthProperties.DingTalk dingtalk = authProperties.getDingtalk();
        JSONObject body = JSONUtil.createObj()
                .set("clientId", dingtalk.getClientId())
                .set("clientSecret", dingtalk.getClientSecret())
                .set("code", authCode)
                .set("grantType", "authorization_code");
        // try-with-resources closes the HttpResponse once the body has been read or an exception
        // has left the block.
        try (HttpResponse response = HttpRequest.post(authProperties.getDingtalk().getApiHost() + TOKEN_URL)
                .header("Content-Type", "application/json")
                .body(body.toString())
                .timeout(TIMEOUT_MILLIS)
                .execute()) {
            if (!response.isOk()) {
                log.error("钉钉 userAccessToken 接口非 2xx，status={}, body={}", response.getStatus(), response.body());
                throw new BusinessErrorException(AuthConstants.CODE_THIRD_PARTY_AUTH_FAIL, "钉钉授权失败，请重新扫码");
            }
            return response.body();
        } catch (BusinessErrorException e) {
            throw e;
        } catch (Exception e) {
            log.error("调用钉钉 userAccessToken 接口异常", e);
            throw new BusinessErrorException(AuthConstants.CODE_THIRD_PARTY_AUTH_FAIL, "钉钉服务调用失败，请稍后重试");
        }
    }

    /**
     * 调用钉钉查询用户信息接口（GET）。
     */
    protected String requestUserInfoApi(String accessToken) {
        // The user token is sent in the x-acs-dingtalk-access-token header; error handling mirrors
        // requestTokenApi.
        try (HttpResponse response = HttpRequest.get(authProperties.getDingtalk().getApiHost() + USER_INFO_URL)
                .header("x-acs-dingtalk-access-token", accessToken)
                .timeout(TIMEOUT_MILLIS)
                .execute()) {
            if (!response.isOk()) {
                log.error("钉钉 users/me 接口非 2xx，status={}, body={}", response.getStatus(), response.body());
                throw new BusinessErrorException(AuthConstants.CODE_THIRD_PARTY_AUTH_FAIL, "获取钉钉用户信息失败，请重新扫码");
            }
            return response.body();
        } catch (BusinessErrorException e) {
            throw e;
        } catch (Exception e) {
            log.error("调用钉钉 users/me 接口异常", e);
            throw new BusinessErrorException(AuthConstants.CODE_THIRD_PARTY_AUTH_FAIL, "钉钉服务调用失败，请稍后重试");
        }
    }

    /**
     * 调用钉钉企业级凭证获取接口（POST）。
     * <p>appKey/appSecret 使用与用户登录相同的 client-id/client-secret。</p>
     */
    protected String requestCorpTokenApi() {
        AuthProperties.DingTalk dingtalk = authProperties.getDingtalk();
        JSONObject body = JSONUtil.createObj()
                .set("appKey", dingtalk.getClientId())
                .set("appSecret", dingtalk.getClientSecret());
        // Uses apiHost like the user-token calls; only the getbyunionid call goes to oapiHost.
        try (HttpResponse response = HttpRequest.post(authProperties.getDingtalk().getApiHost() + CORP_TOKEN_URL)
                .header("Content-Type", "application/json")
                .body(body.toString())
                .timeout(TIMEOUT_MILLIS)
                .execute()) {
            if (!response.isOk()) {
                log.error("钉钉 corp accessToken 接口非 2xx，status={}, body={}", response.getStatus(), response.body());
                throw new BusinessErrorException(AuthConstants.CODE_THIRD_PARTY_AUTH_FAIL, "钉钉企业凭证获取失败，请稍后重试");
            }
            return response.body();
        } catch (BusinessErrorException e) {
            throw e;
        } catch (Exception e) {
            log.error("调用钉钉 corp accessToken 接口异常", e);
            throw new BusinessErrorException(AuthConstants.CODE_THIRD_PARTY_AUTH_FAIL, "钉钉服务调用失败，请稍后重试");
        }
    }

    /**
     * 调用钉钉 topapi/user/getbyunionid 接口（POST）。
     * <p>未找到员工时 errcode=60121。</p>
     */
    protected String requestGetByUnionIdApi(String corpToken, String unionId) {
        // The request field is the lowercase unionid, while the profile response is read as
        // unionId.
        JSONObject body = JSONUtil.createObj().set("unionid", unionId);
        // The corporate token goes in the access_token query parameter rather than a header. A
        // non-2xx status throws, while errcode values inside a 2xx body are left to isTokenInvalid
        // and parseOrgMember.
        try (HttpResponse response = HttpRequest.post(authProperties.getDingtalk().getOapiHost() + GET_BY_UNION_ID_URL + "?access_token=" + corpToken)
                .header("Content-Type", "application/json")
                .body(body.toString())
                .timeout(TIMEOUT_MILLIS)
                .execute()) {
            if (!response.isOk()) {
                log.error("钉钉 getbyunionid 接口非 2xx，status={}, body={}", response.getStatus(), response.body());
                throw new BusinessErrorException(AuthConstants.CODE_THIRD_PARTY_AUTH_FAIL, "钉钉组织归属查询失败，请稍后重试");
            }
            return response.body();
        } catch (BusinessErrorException e) {
            throw e;
        } catch (Exception e) {
            log.error("调用钉钉 getbyunionid 接口异常", e);
            throw new BusinessErrorException(AuthConstants.CODE_THIRD_PARTY_AUTH_FAIL, "钉钉服务调用失败，请稍后重试");
        }
    }
}
