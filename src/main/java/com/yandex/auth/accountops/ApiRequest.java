package com.yandex.auth.accountops;

import com.a.a.a.k;
import com.a.a.r;
import com.a.a.w;
import com.yandex.auth.base.request.ApiResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequest<T extends ApiResponse> extends JsonPostRequest<T> {
    Map<String, String> params = new HashMap<String, String>();

    private Class<T> type;

    public ApiRequest(String url, Class<T> type, r.b_2<T> successListener, r.a_2 errorListener) {
        super(url, successListener, errorListener);
        this.type = type;
    }

    @Override
    protected final Map<String, String> getParams() {
        return params;
    }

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
    protected final r<T> parseJson(JSONObject response) throws JSONException {
        r<T> result;
        T parsed = createResult();
        if (parsed == null) {
            result = r.a(new w("Result instance not created"));
        }
        else {
            parsed.parseBody(response);
            result = r.a(parsed, null);
        }
        return result;
    }

    public static final class ApiRequestBuilder<T extends ApiResponse> {
        public ApiRequest<T> request;
        public k<T> responseFuture = k.a();

        public ApiRequestBuilder(RegistratorApi api, String url, Class<T> responseType) {
            String completeUrl = api.baseUrl + url;
            request = new ApiRequest<T>(completeUrl, responseType, this.responseFuture, this.responseFuture);
        }

        public final void addParam(String key, String value) {
            request.params.put(key, value);
        }

    }

}
