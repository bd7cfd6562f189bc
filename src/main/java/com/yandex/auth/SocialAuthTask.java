package com.yandex.auth;

import com.yandex.auth.social.IRemoteSocialAuthentication;
import com.yandex.auth.social.SocialAuthenticationRegistry;

/**
 * Binds a remote app's social authentication (for its package) on the service's thread.
 */
final class SocialAuthTask implements Runnable {
    private final String host;
    private final IRemoteSocialAuthentication callback;

    SocialAuthTask(String host, IRemoteSocialAuthentication callback) {
        this.host = host;
        this.callback = callback;
    }

    @Override
    public void run() {
        SocialAuthenticationRegistry.bindStub(host, callback);
    }
}
