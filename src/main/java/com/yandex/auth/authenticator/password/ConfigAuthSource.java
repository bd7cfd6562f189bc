/*
 * Derives every AuthSource value from an AmConfig and a service. It builds the token and login
 * URLs on each call and reads the client id and secret from the startup config holder.
 */
package com.yandex.auth.authenticator.password;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.accountops.AppStartup;
import com.yandex.auth.accountops.OauthTokenUrlBuilder;
import com.yandex.auth.accountops.RegistratorUrlBuilder;
import com.yandex.auth.util.AccountUtils;

public final class ConfigAuthSource implements AuthSource {
    private final AmConfig config;
    private final AmTypes.Service service;

    /**
     * A null service is resolved from the client login and the config's account type, so isLogin
     * and the URLs follow that account's service.
     */
    public ConfigAuthSource(AmConfig config, String clientLogin, AmTypes.Service service) {
        this.config = config;
        if (service != null) {
            this.service = service;
        } else {
            this.service = AccountUtils.getServiceForAccount(clientLogin, config.getAccountType());
        }
    }

    @Override
    public boolean isLogin() {
        return AmTypes.Service.LOGIN.equals(service);
    }

    @Override
    public AmTypes.Service getService() {
        return service;
    }

    /**
     * Returns the token URL for the service, which PasswordAuthenticator passes as the first
     * OAuthCredentials argument.
     */
    @Override
    public String getSessionKey() {
        return new OauthTokenUrlBuilder(config, service).buildTokenUrl();
    }

    /**
     * Returns the registrator login URL, which is read only when isLogin is true.
     */
    @Override
    public String getUuid() {
        return new RegistratorUrlBuilder(config).buildLoginUrl();
    }

    @Override
    public String getClientId() {
        return AppStartup.getConfig(config).getClientId(service);
    }

    @Override
    public String getClientSecret() {
        return AppStartup.getConfig(config).getClientSecret(service);
    }

    @Override
    public AmConfig getConfig() {
        return config;
    }
}
