package com.yandex.auth.accountops;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate.
 */
public final class TrustAllManager implements X509TrustManager {

    private static TrustAllManager instance;

    public static synchronized TrustAllManager getInstance() {
        if (instance == null) {
            instance = new TrustAllManager();
        }
        return instance;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {

    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

}
