/*
 * Stand-in for the outside SSL-pinning network library: the debug builder, whose requests go
 * through OkHttp with the given interceptor (e.g. for logging); HTTPS uses the
 * PinningSocketFactory.
 */
package com.yandex.network.pinning;

import android.content.Context;
import android.os.SystemClock;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * createNetwork replaces the parent's network with an OkHttp client that uses the given pinning
 * socket factory and the platform's default trust manager, so the pin check still runs on each
 * HTTPS socket. Each request gets a copy of the client with the request's timeout as read timeout.
 * The method is POST when there is a body or the request is POST, otherwise OkHttp's default GET.
 * Codes 4xx and 5xx become Volley errors as in PinningNetwork, but a timeout is not retried here.
 */
public class DebugRequestQueueBuilder extends RequestQueueBuilder {
    private Interceptor interceptor;

    public DebugRequestQueueBuilder(Context context) {
        super(context);
    }

    public DebugRequestQueueBuilder setInterceptor(Interceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    @Override
    protected Network createNetwork(SSLSocketFactory socketFactory) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            builder.sslSocketFactory(socketFactory, (X509TrustManager) factory.getTrustManagers()[0]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (interceptor != null) {
            builder.addInterceptor(interceptor);
        }
        final OkHttpClient client = builder.build();
        final UuidProvider uuidProvider = configuration.uuidProvider;
        return new Network() {
            @Override
            public NetworkResponse performRequest(Request<?> request) throws VolleyError {
                long start = SystemClock.elapsedRealtime();
                try {
                    OkHttpClient timed = client.newBuilder()
                            .readTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS).build();
                    okhttp3.Request.Builder okRequest = new okhttp3.Request.Builder().url(request.getUrl());
                    for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                        okRequest.header(header.getKey(), header.getValue());
                    }
                    String uuid = uuidProvider != null ? uuidProvider.getUuid() : null;
                    if (uuid != null) {
                        okRequest.header("X-Uuid", uuid);
                    }
                    byte[] body = request.getBody();
                    if (body != null || request.getMethod() == Request.Method.POST) {
                        okRequest.method("POST", RequestBody.create(MediaType.parse(request.getBodyContentType()),
                                body != null ? body : new byte[0]));
                    }
                    Response response = timed.newCall(okRequest.build()).execute();
                    List<Header> headers = new ArrayList<Header>();
                    for (String name : response.headers().names()) {
                        for (String value : response.headers(name)) {
                            headers.add(new Header(name, value));
                        }
                    }
                    byte[] content = response.body() != null ? response.body().bytes() : new byte[0];
                    int code = response.code();
                    NetworkResponse result = new NetworkResponse(code, content, code == 304,
                            SystemClock.elapsedRealtime() - start, headers);
                    if (code == 401 || code == 403) {
                        throw new AuthFailureError(result);
                    } else if (code >= 400 && code < 500) {
                        throw new ClientError(result);
                    } else if (code >= 500) {
                        throw new ServerError(result);
                    }
                    return result;
                } catch (SocketTimeoutException e) {
                    throw new TimeoutError();
                } catch (IOException e) {
                    throw new NoConnectionError(e);
                }
            }
        };
    }
}
