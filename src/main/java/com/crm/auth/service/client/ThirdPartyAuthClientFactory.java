/*
 * Collects every ThirdPartyAuthClient bean Spring injects into an EnumMap keyed by each client's
 * getType(), then hands clients out by identity type. If two clients report the same type, the
 * later one in the list replaces the earlier.
 */
package com.crm.auth.service.client;

import com.crm.auth.constant.AuthConstants;
import com.crm.auth.domain.enums.IdentityTypeEnum;
import com.crm.base.domain.exception.BusinessErrorException;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 第三方认证策略工厂
 * Spring 启动时注册所有 {@link ThirdPartyAuthClient} 实现，按 IdentityTypeEnum 取对应实例。
 */
@Component
public class ThirdPartyAuthClientFactory {

    private final Map<IdentityTypeEnum, ThirdPartyAuthClient> clientMap;

    public ThirdPartyAuthClientFactory(List<ThirdPartyAuthClient> clients) {
        clientMap = new EnumMap<>(IdentityTypeEnum.class);
        for (ThirdPartyAuthClient client : clients) {
            clientMap.put(client.getType(), client);
        }
    }

    /**
     * 获取指定身份类型的登录客户端
     *
     * @param type 身份类型
     * @return 登录客户端
     * @throws BusinessErrorException 不支持的身份类型
     */
    public ThirdPartyAuthClient getClient(IdentityTypeEnum type) {
        // The map is filled only in the constructor and never changed afterwards, so each lookup
        // reads a fixed set of clients.
        ThirdPartyAuthClient client = clientMap.get(type);
        if (client == null) {
            throw new BusinessErrorException(AuthConstants.CODE_UNSUPPORTED_LOGIN_TYPE,
                    String.format("暂不支持的登录方式：%s", type.getValue()));
        }
        return client;
    }
}
