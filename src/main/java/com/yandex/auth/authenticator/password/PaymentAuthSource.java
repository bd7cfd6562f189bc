/*
 * Fixed AuthSource for the PAYMENT service. It never triggers the login lookup, builds the PAYMENT
 * token URL and takes the payment client id and secret straight from the config.
 */
package com.yandex.auth.authenticator.password;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.accountops.OauthTokenUrlBuilder;

public final class PaymentAuthSource implements AuthSource {
    private final AmConfig config;

    public PaymentAuthSource(AmConfig config) {
        this.config = config;
    }

    @Override
    public boolean isLogin() {
        return false;
    }

    @Override
    public AmTypes.Service getService() {
        return AmTypes.Service.PAYMENT;
    }

    @Override
    public String getSessionKey() {
        return new OauthTokenUrlBuilder(config, AmTypes.Service.PAYMENT).buildTokenUrl();
    }

    /**
     * Returns null. PasswordAuthenticator calls this only when isLogin is true, which never holds
     * here.
     */
    @Override
    public String getUuid() {
        return null;
    }

    @Override
    public String getClientId() {
        return config.getPaymentClientId();
    }

    @Override
    public String getClientSecret() {
        return config.getPaymentClientSecret();
    }

    @Override
    public AmConfig getConfig() {
        return config;
    }
}
