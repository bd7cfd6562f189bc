/*
 * Stand-in for the outside SSL-pinning network library: the Volley Network of the built request
 * queue, over HttpURLConnection; HTTPS connections use the PinningSocketFactory. Requests carry
 * the uuid header from the configuration's UuidProvider.
 */
package com.yandex.network.pinning;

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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends each Volley request over HttpURLConnection with caches off, using the request's timeout
 * for both connect and read. A timeout is retried through the request's RetryPolicy, whose retry
 * throws once attempts run out, which ends the loop. Other IO failures become NoConnectionError.
 * For codes of 400 and up, the body is read from the error stream. 401 and 403 throw
 * AuthFailureError, other 4xx codes throw ClientError, and 5xx codes throw ServerError. 304 is
 * flagged as not modified. A DEPRECATED_GET_OR_POST request goes as POST with a body, otherwise as
 * GET.
 */
public class PinningNetwork implements Network {
    private final SSLSocketFactory socketFactory;
    private final UuidProvider uuidProvider;

    public PinningNetwork(SSLSocketFactory socketFactory, UuidProvider uuidProvider) {
        this.socketFactory = socketFactory;
        this.uuidProvider = uuidProvider;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        while (true) {
            try {
                return attempt(request);
            } catch (TimeoutError e) {
                request.getRetryPolicy().retry(e);
            }
        }
    }

    private NetworkResponse attempt(Request<?> request) throws VolleyError {
        long start = SystemClock.elapsedRealtime();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            if (connection instanceof HttpsURLConnection && socketFactory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            }
            connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
            connection.setConnectTimeout(request.getTimeoutMs());
            connection.setReadTimeout(request.getTimeoutMs());
            connection.setUseCaches(false);
            connection.setDoInput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            String uuid = uuidProvider != null ? uuidProvider.getUuid() : null;
            if (uuid != null) {
                connection.setRequestProperty("X-Uuid", uuid);
            }
            byte[] body = request.getBody();
            connection.setRequestMethod(methodOf(request, body));
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            if (code == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            List<Header> headers = new ArrayList<Header>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    for (String value : entry.getValue()) {
                        headers.add(new Header(entry.getKey(), value));
                    }
                }
            }
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = read(stream);
            NetworkResponse response = new NetworkResponse(code, data, code == HttpURLConnection.HTTP_NOT_MODIFIED,
                    SystemClock.elapsedRealtime() - start, headers);
            if (code == 401 || code == 403) {
                throw new AuthFailureError(response);
            } else if (code >= 400 && code < 500) {
                throw new ClientError(response);
            } else if (code >= 500) {
                throw new ServerError(response);
            }
            return response;
        } catch (SocketTimeoutException e) {
            throw new TimeoutError();
        } catch (IOException e) {
            throw new NoConnectionError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String methodOf(Request<?> request, byte[] body) {
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST:
                return body != null ? "POST" : "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.HEAD:
                return "HEAD";
            case Request.Method.OPTIONS:
                return "OPTIONS";
            case Request.Method.TRACE:
                return "TRACE";
            case Request.Method.PATCH:
                return "PATCH";
            default:
                return "GET";
        }
    }

    private static byte[] read(InputStream stream) throws IOException {
        if (stream == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            stream.close();
        }
    }
}
