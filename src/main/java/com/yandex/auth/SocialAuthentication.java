package com.yandex.auth;

/**
 * A host app's own (native SDK) sign-in with a social provider, offered to the library through
 * SocialAuthenticationBundle.
 */
public interface SocialAuthentication {
    interface AuthenticationListener {
        void onSuccess(String authToken);

        void onFailure(String error);
    }

    boolean canAuthenticate();

    void authenticate(AuthenticationListener listener);
}
