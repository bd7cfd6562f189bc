/*
 * Holds the registrator base URL, formed from https and the configured host, and runs registrator
 * requests synchronously.
 */
package com.yandex.auth.accountops;

import com.android.volley.RequestQueue;
import com.yandex.auth.config.AuthAppConfig;

public final class RegistratorApi {

    public String baseUrl;
    public AuthAppConfig config;

    public RegistratorApi(AuthAppConfig config) {
        this.config = config;
        this.baseUrl = "https://" + this.config.getRegistratorHost();
    }

    /**
     * Queues the request on the shared queue and blocks the calling thread on its future. Any
     * exception, including queue creation failure, interruption or an error delivered by Volley,
     * becomes a response built by fromException.
     */
    public static RegistratorResponse execute(ApiRequest.ApiRequestBuilder<RegistratorResponse> request) {
        RegistratorResponse result;
        try {
            RequestQueue requestQueue = ClientInfo.getRequestQueue();
            requestQueue.add(request.request);
            result = request.responseFuture.get();
        }
        catch (Exception e) {
            result = RegistratorResponse.fromException(e);
        }
        return result;
    }

}
