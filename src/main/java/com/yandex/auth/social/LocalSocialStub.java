/*
 * Serves the Binder interface in-process by passing each call and its code straight to
 * SocialAuthenticationRegistry's static methods.
 */
package com.yandex.auth.social;

final class LocalSocialStub extends IRemoteSocialAuthentication.Stub {
    @Override
    public final boolean canAuthenticate(String code) {
        return SocialAuthenticationRegistry.canAuthenticate(code);
    }

    @Override
    public final void authenticate(String code) {
        SocialAuthenticationRegistry.startAuthentication(code);
    }
}
