/*
 * Builds the OAuth token endpoint URL, choosing the host, scheme and path prefix by service and
 * configuration; the path always ends in a "token" segment.
 */
package com.yandex.auth.accountops;

import android.net.Uri;

import com.yandex.auth.AmTypes;
import com.yandex.auth.config.AuthAppConfig;

public final class OauthTokenUrlBuilder {
    private AuthAppConfig config;
    private AmTypes.Service service;

    public OauthTokenUrlBuilder(AuthAppConfig amConfig, AmTypes.Service clientService) {
        config = amConfig;
        service = clientService;
    }

    public String buildTokenUrl() {
        Uri.Builder builder;
        // The TEAM service gives https, the OAuth host and the token path. A compatible
        // configuration gives the fixed test or production host with the token path. Otherwise the
        // scheme follows isOauthSecure, and a host ending in a slash and one digit, such as "/2",
        // loses that suffix before the segments 1 and token are added.
        if (service == AmTypes.Service.TEAM) {
            builder = new Uri.Builder().scheme("https").encodedAuthority(config.getOauthHost(service));
        } else {
            if (config.internalIsCompatibleConfiguration()) {
                builder = new Uri.Builder().scheme("https").authority(config.getAffinity() == AmTypes.Affinity.TEST ? "oauth-test.sso.example" : "oauth.sso.example");
            }
            else {
                builder = new Uri.Builder()
                        .scheme(config.isOauthSecure(service) ? "https" : "http")
                        .encodedAuthority(config.getOauthHost(service).replaceAll("/\\d$", ""))
                        .appendPath("1");
            }
        }
        builder.appendPath("token");
        return builder.build().toString();
    }
}
