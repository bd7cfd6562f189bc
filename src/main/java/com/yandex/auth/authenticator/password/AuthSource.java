/*
 * Supplies the service, endpoints, client credentials and config that PasswordAuthenticator reads
 * through these methods.
 */
package com.yandex.auth.authenticator.password;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;

public interface AuthSource {
    boolean isLogin();

    AmTypes.Service getService();

    String getSessionKey();

    String getUuid();

    String getClientId();

    String getClientSecret();

    AmConfig getConfig();
}
