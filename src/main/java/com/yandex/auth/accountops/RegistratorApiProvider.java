/*
 * Caches one RegistratorApi and rebuilds it only when the requested config names a different
 * registrator host or nothing is cached yet. Configs that share a host get the cached instance,
 * which keeps the config it was first built from.
 */
package com.yandex.auth.accountops;

import com.yandex.auth.config.AuthAppConfig;

public final class RegistratorApiProvider {
    private static volatile RegistratorApi cached;
    private static volatile Object lock = new Object();

    public static RegistratorApi getApi(AuthAppConfig config) {
        if (!isSameRegistrator(cached, config)) {
            synchronized (lock) {
                if (!isSameRegistrator(cached, config)) {
                    cached = new RegistratorApi(config);
                }
            }
        }
        return cached;
    }


    private static boolean isSameRegistrator(RegistratorApi api, AuthAppConfig config) {
        return api != null && api.config.getRegistratorHost().equals(config.getRegistratorHost());
    }
}
