package com.yandex.auth.base.request;

import com.a.a.r;
import com.yandex.auth.accountops.JsonPostRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ParsedRequest<T extends ApiResponse> extends JsonPostRequest<T> {
    public ParsedRequest(final String url, final r.b_2<T> success,
                         final r.a_2 error) {
        // 1 is the POST method
        super(1, url, success, error);
    }

    @Override
    protected final r<T> parseJson(final JSONObject json) throws JSONException {
        // A new response object is made for each parse. A JSONException from parseBody propagates
        // to the caller.
        final T response = this.createResponse();
        response.parseBody(json);
        return r.a(response, null);
    }

    public abstract T createResponse();
}
