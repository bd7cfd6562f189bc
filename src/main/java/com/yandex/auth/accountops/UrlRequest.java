/*
 * Volley request base that adds a User-Agent header and appends the Analytics query parameters to
 * the request URL. getUrl builds the final URL once and reuses it afterwards. headers is a public
 * mutable map that subclasses or callers may extend before the request runs.
 */
package com.yandex.auth.accountops;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;
import com.yandex.auth.analytics.Analytics;

public abstract class UrlRequest<T> extends Request<T>
{
    private String cachedUrl;
    public Map<String, String> headers = new HashMap<String, String>();
    public final String baseUrl;

    public UrlRequest(int method, String url, Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);
        // Keeps the URL exactly as passed, without the parameters that getUrl adds.
        baseUrl = url;
        headers.put("User-Agent", ClientInfo.getUserAgent());
    }

    @Override
    public String getUrl()
    {
        if (cachedUrl == null)
        {
            Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
            Map<String, String> commonParams = Analytics.getQueryParams();
            // A null parameter map leaves the URL equal to the base.
            if (commonParams != null)
            {
                for (Map.Entry<String, String> param : commonParams.entrySet())
                {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
            cachedUrl = builder.build().toString();
        }
        return cachedUrl;
    }

    @Override
    public Map<String, String> getHeaders()
    {
        return headers;
    }
}
