/*
 * Apache HttpClient socket factory whose TLS sockets use the PinningManager trust provider's trust
 * manager, with a read timeout set on every socket it creates. The constructor builds an
 * SSLContext around that single trust manager. Both createSocket overrides take sockets from that
 * context and apply the timeout.
 */
package com.yandex.auth.accountops;

import com.yandex.auth.network.PinningManager;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class PinnedSocketFactory extends SSLSocketFactory
{
    private SSLContext sslContext;
    private int timeoutMs;

    public PinnedSocketFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // The parent needs a keystore argument, but the overridden createSocket methods take their
        // sockets from sslContext instead.
        super((KeyStore)null);
        sslContext = SSLContext.getInstance("TLS");
        // The null key managers mean no client certificate; the null SecureRandom means the
        // default source.
        sslContext.init(null, new TrustManager[] {PinningManager.getInstance().trustProvider.getTrustManager()}, null);
        // 30000 ms is 30 s of SO_TIMEOUT: a blocking read waits at most that long before
        // SocketTimeoutException.
        timeoutMs = 30000;
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
        // The layered socket's hostname is checked with the parent's verifier before the socket is
        // returned; a mismatch throws and the socket is not handed out.
        getHostnameVerifier().verify(host, sslSocket);
        return applyTimeout(sslSocket);
    }

    @Override
    public final Socket createSocket() throws IOException
    {
        // The socket returned here is not yet connected, so no hostname check is made at this
        // point.
        return applyTimeout(sslContext.getSocketFactory().createSocket());
    }

    private Socket applyTimeout(Socket socket) throws SocketException
    {
        socket.setSoTimeout(this.timeoutMs);
        return socket;
    }
}
