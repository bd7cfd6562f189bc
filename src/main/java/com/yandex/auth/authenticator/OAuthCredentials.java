package com.yandex.auth.authenticator;

/**
 * Token endpoint url with the client id and secret sent to it. uid is the client id put on the
 * tokens the endpoint returns.
 */
public final class OAuthCredentials {
    public final String url;
    public final String clientId;
    public final String clientSecret;
    public final String uid;

    public OAuthCredentials(String url, String clientId, String clientSecret) {
        this.url = url;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.uid = clientId;
    }
}
