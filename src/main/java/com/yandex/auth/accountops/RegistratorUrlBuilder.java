/*
 * Builds registrator URLs from https, the configured host, a leading "1" segment and then the
 * given segments.
 */
package com.yandex.auth.accountops;

import android.net.Uri;

import com.yandex.auth.config.AuthAppConfig;

public final class RegistratorUrlBuilder {
    private AuthAppConfig config;

    public RegistratorUrlBuilder(AuthAppConfig amConfig) {
        this.config = amConfig;
    }

    public final String buildUrl(String... urlSegments) {
        Uri.Builder builder = new Uri.Builder().scheme("https").encodedAuthority(config.getRegistratorHost()).appendPath("1");
        for (String path : urlSegments) {
            builder.appendPath(path);
        }
        // The empty segment adds a trailing slash, so buildLoginUrl yields the path /1/login/.
        builder.appendPath("");
        return builder.build().toString();
    }

    public final String buildLoginUrl() {
        return buildUrl("login");
    }
}
