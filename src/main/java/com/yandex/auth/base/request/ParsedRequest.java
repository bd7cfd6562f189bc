/*
 * POST request whose JSON body is parsed into a fresh response object from createResponse, which
 * is then returned as a Volley success.
 */
package com.yandex.auth.base.request;

import com.android.volley.Response;
import com.yandex.auth.accountops.JsonPostRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ParsedRequest<T extends ApiResponse> extends JsonPostRequest<T> {
    public ParsedRequest(final String url, final Response.Listener<T> success,
                         final Response.ErrorListener error) {
        super(Method.POST, url, success, error);
    }

    @Override
    public final Response<T> parseJson(final JSONObject json) throws JSONException {
        final T response = this.createResponse();
        response.parseBody(json);
        // A null cache entry means Volley does not cache this response.
        return Response.success(response, null);
    }

    public abstract T createResponse();
}
