package com.yandex.auth;

import com.yandex.auth.social.SocialAuthenticationRegistry;

/**
 * Delivers an error a remote app reported for a package's pending social sign-in.
 */
final class ReportErrorTask implements Runnable {
    private final String targetPackage;
    private final String error;

    ReportErrorTask(String targetPackage, String error) {
        this.targetPackage = targetPackage;
        this.error = error;
    }

    @Override
    public void run() {
        SocialAuthenticationRegistry.onFailure(targetPackage, error);
    }
}
