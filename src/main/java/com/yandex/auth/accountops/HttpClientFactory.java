/*
 * Creates Apache HTTP clients for a given service. HTTPS on port 443 uses a pinning socket factory
 * with strict hostname checks when the config marks that service's OAuth as secure, and the
 * platform factory otherwise; plain HTTP goes to port 80. Each client gets HTTP/1.1 with UTF-8
 * content, 8 KiB socket buffers, 30-second timeouts, a handler that never retries and a redirect
 * handler with a per-request opt-out. consumeResponse drains a response entity so its connection
 * is released.
 */
package com.yandex.auth.accountops;

import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.util.AndroidUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpClientFactory {

    @SuppressWarnings("unused")
    private static final String TAG = AndroidUtils.buildLogTag(HttpClientFactory.class);
    /**
     * 30000 ms, used for both the connection timeout and the socket read timeout.
     */
    private static final int SOCKET_TIMEOUT = 30 * 1000; // sec  * millis
    private static final int SOCKET_BUFFER_SIZE = 8192;

    public static DefaultHttpClient createHttpClient(final AmConfig amConfig, final AmTypes.Service clientService) {
        DefaultHttpClient httpClient;
        try {
            final SSLSocketFactory socketFactory;
            //note : if secure request ( oauth ) - use pinning else use socket factory with platform certificate checks
            if (amConfig.isOauthSecure(clientService)) {
                socketFactory = new PinnedSocketFactory();
                socketFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            }
            else {
                socketFactory = PlatformSslSocketFactory.getInstance();
            }

            // do some tweaks
            HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
            HttpConnectionParams.setSocketBufferSize(httpParams, SOCKET_BUFFER_SIZE);
            HttpConnectionParams.setConnectionTimeout(httpParams, SOCKET_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);

            // register required protocols and tweak with ssl socket factory
            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", socketFactory, 443));

            // The thread-safe manager lets one client serve requests from several threads at once.
            final ClientConnectionManager connection = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
            httpClient = new DefaultHttpClient(connection, httpParams);

            //setup retry handler
            httpClient.setHttpRequestRetryHandler(retryHandler);

            //setup redirect handler
            httpClient.setRedirectHandler(redirectHandler);
        }
        catch (final Exception exception) {
            // Any failure while building the configured client falls back to a default client
            // without pinning, these timeouts or the custom retry and redirect handlers.
            httpClient = new DefaultHttpClient();
        }

        return httpClient;
    }

    private static final HttpRequestRetryHandler retryHandler = new NoRetryHandler();

    private static final RedirectHandler redirectHandler = new NoRedirectHandler();

    /**
     * A response without an entity is left untouched.
     */
    public static void consumeResponse(final HttpResponse response) throws IOException {
        final HttpEntity entity = response.getEntity();
        if (entity != null) {
            entity.consumeContent();
        }
    }
}
