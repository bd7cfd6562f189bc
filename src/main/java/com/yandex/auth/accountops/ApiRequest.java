/*
 * Defines a POST request whose form parameters come from a mutable map and whose JSON reply is
 * parsed into a new instance of the given response class. ApiRequestBuilder joins the API base URL
 * with a path and builds the request with one RequestFuture as both its success and its error
 * listener. The caller adds parameters, queues the request, then blocks on that future.
 */
package com.yandex.auth.accountops;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.yandex.auth.base.request.ApiResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequest<T extends ApiResponse> extends JsonPostRequest<T> {
    /**
     * Filled by ApiRequestBuilder.addParam and returned as is by getParams, so entries must be in
     * place before the queue sends the request.
     */
    Map<String, String> params = new HashMap<String, String>();

    private Class<T> type;

    public ApiRequest(String url, Class<T> type, Response.Listener<T> successListener, Response.ErrorListener errorListener) {
        super(url, successListener, errorListener);
        this.type = type;
    }

    @Override
    protected final Map<String, String> getParams() {
        return params;
    }

    /**
     * Builds the result through the class's public no-argument constructor; any reflective failure
     * yields null, which parseJson turns into an error response instead of parsing.
     */
    private T createResult() {
        ApiResponse result = null;
        try {
            result = type.newInstance();
        }
        catch (Exception e) {
            result = null;
        }
        return (T) result;
    }

    @Override
    protected final Response<T> parseJson(JSONObject response) throws JSONException {
        Response<T> result;
        T parsed = createResult();
        if (parsed == null) {
            result = Response.error(new VolleyError("Result instance not created"));
        }
        else {
            parsed.parseBody(response);
            result = Response.success(parsed, null);
        }
        return result;
    }

    public static final class ApiRequestBuilder<T extends ApiResponse> {
        public ApiRequest<T> request;
        public RequestFuture<T> responseFuture = RequestFuture.newFuture();

        public ApiRequestBuilder(RegistratorApi api, String url, Class<T> responseType) {
            String completeUrl = api.baseUrl + url;
            request = new ApiRequest<T>(completeUrl, responseType, this.responseFuture, this.responseFuture);
        }

        public final void addParam(String key, String value) {
            request.params.put(key, value);
        }

    }

}
