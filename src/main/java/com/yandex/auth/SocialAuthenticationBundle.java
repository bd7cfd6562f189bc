/*
 * Process-wide registry of the host app's social sign-ins keyed by provider code; access is
 * synchronized on the class.
 */
package com.yandex.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * The social authentications the host app offers, by provider code.
 */
public final class SocialAuthenticationBundle {
    private static final Map<String, SocialAuthentication> authentications = new HashMap<String, SocialAuthentication>();

    private SocialAuthenticationBundle() {}

    public static synchronized void register(String providerCode, SocialAuthentication authentication) {
        // Registering a code again replaces the earlier entry.
        authentications.put(providerCode, authentication);
    }

    public static synchronized SocialAuthentication getSocialAuthentication(String providerCode) {
        // An unregistered code gives null.
        return authentications.get(providerCode);
    }
}
