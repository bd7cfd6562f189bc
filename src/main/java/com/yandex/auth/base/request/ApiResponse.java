/*
 * Base for parsed API responses whose outcome is a status string, "unknown" by default, which
 * subclasses set from response bodies and applyError sets from Volley errors.
 */
package com.yandex.auth.base.request;

import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.yandex.auth.util.AndroidUtils;
import com.yandex.network.pinning.PinningException;

import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiResponse {
    /**
     * Must stay non-null, since isKnown and applyError call equals on it.
     */
    public String status = "unknown";
    public X509Certificate[] pinnedCertificates;

    public abstract void parseBody(JSONObject json) throws JSONException;

    public abstract void parseErrorBody(int statusCode, String body) throws JSONException;

    public final boolean isOk() {
        return "ok".equals(status);
    }

    public final boolean isKnown() {
        return !status.equals("unknown");
    }

    /**
     * Checks in order: a pinning failure nested two causes deep gives ssl_pinning with its
     * certificates, ParseError gives parse, and NetworkError gives network. Otherwise a non-5xx
     * response body goes to parseErrorBody, where bad JSON gives parse, and a still-unclassified
     * ServerError ends as server. For example, a 503 ServerError skips the body and ends as
     * server, while a 404 error response hands its body to parseErrorBody first.
     */
    public final void applyError(final VolleyError error) {
        final boolean sslError =
                error != null
                        && error.getCause() != null
                        && error.getCause().getCause() instanceof PinningException;
        if (sslError) {
            pinnedCertificates =
                    ((PinningException) error.getCause().getCause()).getCertificates();
            this.status = "ssl_pinning";
        } else if (error instanceof ParseError) {
            this.status = "parse";
        } else if (error instanceof NetworkError) {
            this.status = "network";
        }
        if (status.equals("unknown")) {
            // Only non-5xx responses carry a body worth parsing
            if (error != null && error.networkResponse != null
                    && (error.networkResponse.statusCode / 100) != 5) {
                try {
                    final String body =
                            AndroidUtils.bytesToString(error.networkResponse.data);
                    this.parseErrorBody(error.networkResponse.statusCode, body);
                } catch (final JSONException e) {
                    this.status = "parse";
                }
            }
            // Only a ServerError that is still unclassified after the body check becomes
            // "server"; a null error leaves the status unchanged.
            if (status.equals("unknown") && error instanceof ServerError) {
                status = "server";
            }
        }
    }
}
