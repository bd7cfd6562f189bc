/*
 * Builds URLs for the social-login broker from a base URL, a path segment and a fixed set of query
 * parameters. brokerFor and socialBrokerFor pick the base URL from string resources by affinity.
 * create then fills in the app's package name and the return path using the context from
 * ContextHolder. buildUri appends one path segment plus the parameters to a fresh copy of the base
 * each time.
 */
package com.yandex.auth.accountops;

import android.content.Context;
import android.net.Uri;

import com.yandex.auth.AmTypes;
import com.yandex.auth.R;
import com.yandex.auth.util.ContextHolder;

import java.util.HashMap;
import java.util.Map;

public final class BrokerUrlBuilder
{
    private final String baseUrl;
    private final String consumer;
    private final String provider;
    private final String retPath;

    private BrokerUrlBuilder(final String baseUrl, final String consumer, final String provider, final String retPath)
    {
        this.baseUrl = baseUrl;
        this.consumer = consumer;
        this.provider = provider;
        this.retPath = retPath;
    }

    /**
     * Returns a new map on each call, so callers may add or override entries before passing it to
     * buildUri(path, params) without affecting other builds.
     */
    public final Map<String, String> getCommonParams()
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("consumer", consumer);
        params.put("place", "query");
        params.put("provider", provider);
        params.put("retpath", retPath);
        params.put("display", "touch");
        return params;
    }

    public final Uri.Builder buildUri(final String path)
    {
        return buildUri(path, getCommonParams());
    }

    public final Uri.Builder buildUri(final String path, final Map<String, String> params)
    {
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon();
        uriBuilder.appendPath(path);
        for (Map.Entry<String, String> param : params.entrySet())
        {
            uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return uriBuilder;
    }

    public static BrokerUrlBuilder brokerFor(final String provider, final AmTypes.Affinity affinity)
    {
        Context context = ContextHolder.getContext();
        // Only Affinity.TEST selects the testing URL; null and every other affinity use the
        // production resource.
        String baseUrl = affinity != null && affinity == AmTypes.Affinity.TEST ? context.getString(R.string.broker_url_test) : context.getString(R.string.broker_url);
        return create(context, baseUrl, provider);
    }

    public static BrokerUrlBuilder socialBrokerFor(final String provider, final AmTypes.Affinity affinity)
    {
        Context context = ContextHolder.getContext();
        String baseUrl = affinity != null && affinity == AmTypes.Affinity.TEST ? context.getString(R.string.social_base_url_testing) : context.getString(R.string.social_base_url);
        // The fixed "/broker2" suffix is joined to the social base URL by string concatenation,
        // before the path segment that buildUri adds.
        baseUrl += "/broker2";
        return create(context, baseUrl, provider);
    }

    private static BrokerUrlBuilder create(final Context context, final String baseUrl, final String provider)
    {
        // consumer identifies the calling app by its package name; retpath comes from one string
        // resource shared by both factory methods.
        String consumer = context.getPackageName();
        String retPath = context.getString(R.string.social_retpath);
        return new BrokerUrlBuilder(baseUrl, consumer, provider, retPath);
    }
}
