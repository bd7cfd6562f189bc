/*
 * Stand-in for the outside SSL-pinning network library: the HTTPS sockets of the built request
 * queue. The TLS handshake and the chain check are the platform's (HttpsURLConnection's default
 * socket factory, read at each connection); then, for a host with pins, one certificate's public
 * key must match a pin. A mismatch is offered to the listeners as a PinningIssue and the
 * connection waits for the user's decision; a reject (or nobody to ask) fails with an
 * SSLPeerUnverifiedException caused by a PinningException.
 */
package com.yandex.network.pinning;

import android.util.Base64;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Each createSocket asks the platform factory for the socket, then checked() handshakes and
 * matches pins only when pinning is on and the host has pins. Sockets built from an InetAddress
 * are checked under its host name. Each chain certificate's encoded public key is hashed with
 * SHA-256 and base64 without line wraps before lookup, and any error counts as no match. A
 * decision is awaited for at most 120 seconds.
 */
public class PinningSocketFactory extends SSLSocketFactory {
    private static final long DECISION_TIMEOUT_SECONDS = 120;

    private final PinningConfiguration configuration;
    private final TrustIssueListeners listeners;

    public PinningSocketFactory(PinningConfiguration configuration, TrustIssueListeners listeners) {
        this.configuration = configuration;
        this.listeners = listeners;
    }

    private static SSLSocketFactory platform() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    private Socket checked(Socket socket, String host) throws IOException {
        if (!(socket instanceof SSLSocket) || !configuration.pinningEnabled) {
            return socket;
        }
        Set<String> hostPins = configuration.pins.get(host);
        if (hostPins == null) {
            return socket;
        }
        SSLSocket sslSocket = (SSLSocket) socket;
        sslSocket.startHandshake();
        Certificate[] peer = sslSocket.getSession().getPeerCertificates();
        X509Certificate[] chain = new X509Certificate[peer.length];
        for (int i = 0; i < peer.length; i++) {
            chain[i] = (X509Certificate) peer[i];
        }
        if (matchesPin(chain, hostPins)) {
            return socket;
        }
        PinningIssue issue = new PinningIssue(host, chain);
        if (configuration.userDecisionAllowed && listeners.notifyIssue(issue)
                && issue.awaitDecision(DECISION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            return socket;
        }
        issue.reject();
        socket.close();
        SSLPeerUnverifiedException failure = new SSLPeerUnverifiedException("no certificate matches the pins of " + host);
        failure.initCause(new PinningException("pin mismatch for " + host, chain));
        throw failure;
    }

    static boolean matchesPin(X509Certificate[] chain, Set<String> pins) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (X509Certificate certificate : chain) {
                byte[] hash = digest.digest(certificate.getPublicKey().getEncoded());
                if (pins.contains(Base64.encodeToString(hash, Base64.NO_WRAP))) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return platform().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return platform().getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return checked(platform().createSocket(s, host, port, autoClose), host);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return checked(platform().createSocket(host, port), host);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return checked(platform().createSocket(host, port, localHost, localPort), host);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return checked(platform().createSocket(host, port), host.getHostName());
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return checked(platform().createSocket(address, port, localAddress, localPort), address.getHostName());
    }
}
