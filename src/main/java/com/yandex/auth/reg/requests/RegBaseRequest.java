package com.yandex.auth.reg.requests;

import com.android.volley.Response;
import com.yandex.auth.base.request.ApiResponse;
import com.yandex.auth.base.request.ParsedRequest;

/**
 * A form POST to the registrator whose reply is parsed into the response createResponse() makes.
 * The listener takes the subclass's response type.
 */
public abstract class RegBaseRequest extends ParsedRequest<ApiResponse> {
    @SuppressWarnings("unchecked")
    public RegBaseRequest(String url, Response.Listener<? extends ApiResponse> listener,
            Response.ErrorListener errorListener) {
        super(url, (Response.Listener<ApiResponse>) listener, errorListener);
    }
}
