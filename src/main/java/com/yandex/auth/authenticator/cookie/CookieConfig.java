/*
 * Wraps an AmConfig for CookieAuthenticator, which reads it through the package-private field.
 */
package com.yandex.auth.authenticator.cookie;

import com.yandex.auth.AmConfig;

public final class CookieConfig {

    final AmConfig config;

    public CookieConfig(AmConfig config) {
        this.config = config;
    }
}
