/*
 * Uncached POST whose parsed result is the raw NetworkResponse, handed unchanged to the public
 * listener field on delivery.
 */
package com.yandex.auth.authenticator.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.yandex.auth.accountops.UrlRequest;

public final class NetworkResponseRequest extends UrlRequest {

	public NetworkResponseRequest(String url, ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		setShouldCache(false);
	}

	@Override
	protected final Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
		// Passes no cache entry, in line with caching being turned off in the constructor.
		return Response.success(response, null);
	}

	/**
	 * Must be assigned before delivery, because deliverResponse calls it without a null check.
	 */
	public Listener<NetworkResponse> listener;

	@Override
	protected final void deliverResponse(Object o) {
		NetworkResponse response = (NetworkResponse) o;
		listener.onResponse(response);
	}

}
