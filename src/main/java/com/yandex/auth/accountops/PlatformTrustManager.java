/*
 * X509 trust manager that passes every check to the platform default trust manager, obtained once
 * per instance from the default TrustManagerFactory. getInstance keeps one shared instance.
 */
package com.yandex.auth.accountops;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that checks every certificate chain against the platform's default trust manager.
 */
public final class PlatformTrustManager implements X509TrustManager {

    private static PlatformTrustManager instance;

    public static synchronized PlatformTrustManager getInstance() {
        if (instance == null) {
            instance = new PlatformTrustManager();
        }
        return instance;
    }

    private final X509TrustManager platformManager = platformManager();

    private static X509TrustManager platformManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store initializes the factory with the system's default trusted
            // certificates.
            factory.init((KeyStore) null);
            // Takes the first trust manager the factory returns and casts it to X509TrustManager.
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            // A failure here makes construction, and so getInstance, throw an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The accepted issuers are those of the platform trust manager.
        return platformManager.getAcceptedIssuers();
    }

}
