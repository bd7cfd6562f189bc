/*
 * SSL socket factory for the Apache HTTP client that builds its sockets from a TLS context with
 * default key and trust managers, then checks the host name with the browser-compatible verifier.
 * getInstance keeps one shared instance, created on the first call.
 */
package com.yandex.auth.accountops;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory that checks certificates and host names with the platform defaults.
 */
public final class PlatformSslSocketFactory extends SSLSocketFactory {

    private static PlatformSslSocketFactory instance;
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public PlatformSslSocketFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // The parent's own context is not used for sockets; both createSocket methods go to
        // sslContext.
        super((KeyStore) null);
        // Null managers and a null random source make init use the platform defaults.
        sslContext.init(null,
                        null,
                        null);
        setHostnameVerifier(BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }

    public static synchronized PlatformSslSocketFactory getInstance() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        if (instance == null) {
            instance = new PlatformSslSocketFactory();
        }
        return instance;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // Verifies after the layered socket is made and before returning it, so a host mismatch
        // throws IOException to the caller.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

}
