package com.yandex.auth;

import com.yandex.auth.social.SocialAuthenticationRegistry;

/**
 * Delivers a token a remote app reported for a package's pending social sign-in.
 */
final class ReportResultTask implements Runnable {
    private final String targetPackage;
    private final String token;

    ReportResultTask(String targetPackage, String token) {
        this.targetPackage = targetPackage;
        this.token = token;
    }

    @Override
    public void run() {
        SocialAuthenticationRegistry.onSuccess(targetPackage, token);
    }
}
