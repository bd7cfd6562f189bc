/*
 * Builds request URLs for the traffic, routing, reverse-geocoding, static-map and forecast
 * endpoints, and performs blocking HTTP fetches of text and images through one shared Volley
 * queue. Every builder passes its URL through server, so one system property can redirect all of
 * them to another host. fetchText and fetchBitmap create the static queue lazily on first use.
 * Each then blocks the calling thread on a RequestFuture until a response or an error arrives; the
 * tasks shown call them from doInBackground. shutdown cancels requests that carry the shared tag
 * and drops the queue, so the next fetch builds a new one.
 */
package ru.yandex.yandextraffic.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import ru.yandex.yandextraffic.preferences.LocationPair;
import ru.yandex.yandextraffic.preferences.NamedLocation;

public class TrafficApi {
	/**
	 * Created by the first fetch and reset to null by shutdown.
	 */
	private static RequestQueue requestQueue;

	public static String buildDefaultUrl(Context context) {	
		// All three optional parameters are null, so only the fixed parameters and app_version are
		// sent.
		return buildYamobileUrl(context, null, null, null);
	}

	public static String buildYamobileUrl(Context context, String uuid, Integer cityId, Integer layer) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("https://mobile.yamobile.yandex.net/yamobile/get?");

		buffer.append("gzip=true&app_platform=android&");
    	// Dots are stripped from the version name, so "2.10.1" is sent as "2101".
    	buffer.append(String.format("app_version=%s&", getAppVersion(context).replace(".", "")));

		// Each parameter ends with '&', so every URL built here keeps a trailing '&'; a null
		// cityId or uuid simply omits geocode or uuid.
		if (cityId != null) {
			buffer.append(String.format("geocode=%s&", cityId));
		}

		if (uuid != null) {
			buffer.append(String.format("uuid=%s&", uuid));
		}

		return server(buffer.toString());		
	}
	
	public static String buildRouteUrl(String uuid, LocationPair location, Integer cityId) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("https://www.yandex.ru/map_router/1.x/?");
		
		buffer.append("output=time&");
		buffer.append("mode=jams&");
		buffer.append("key=YOUR_API_KEY&");
		
		if (uuid != null) {
			buffer.append(String.format("uuid=%s&", uuid));
		}
		
		// Route points go longitude first: the from point's lon,lat, then '~', then the to point's
		// lon,lat.
		buffer.append(String.format("rll=%s,%s~%s,%s&",
				location.getFrom().getLongitude(), location.getFrom().getLatitude(),
				location.getTo().getLongitude(), location.getTo().getLatitude()));
		
		String widgetSize = "1,2";

		// widgetSize is a fixed literal, so whether size is sent depends only on cityId being
		// non-null.
		if (widgetSize != null && cityId != null) {
			buffer.append(String.format("size=%s&", widgetSize));
		}
		
		return server(buffer.toString());		
	}
	
	public static String buildGeocodeUrl(String uuid, NamedLocation location) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("https://mobile.maps.yandex.net/geocode?ver=3&gzip&");
		
		if (uuid != null) {
			buffer.append(String.format("uuid=%s&", uuid));
		}

		// Here ll carries latitude before longitude, the reverse of the route and static-map
		// builders.
		buffer.append(String.format("ll=%s,%s&", String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude())));
		// The language comes from the device's default locale, e.g. "ru" or "en".
		buffer.append(String.format("lang=%s&", String.valueOf(Locale.getDefault().getLanguage())));
		return server(buffer.toString());		
	}
	
	public static String buildStaticMapUrl(float longitude, float latitude, String spn, int zoom, int sizeX, int sizeY) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("https://static-maps.yandex.ru/1.x/?l=map,trf&");
		buffer.append("key=YOUR_API_KEY&");
		buffer.append(String.format("ll=%s,%s&", String.valueOf(longitude), String.valueOf(latitude)));
		// A positive zoom is sent as z and spn is ignored; a zoom of 0 or below falls back to the
		// span string.
		if (zoom > 0) {
			buffer.append(String.format("z=%s&", zoom));
		} else {
			buffer.append(String.format("spn=%s&", spn));
		}
		buffer.append(String.format("size=%s,%s&", String.valueOf(sizeX), String.valueOf(sizeY)));
		buffer.append(String.format("lang=%s&", String.valueOf(Locale.getDefault().getLanguage())));
		return server(buffer.toString());		
	}
	
	public static String getForecastUrl() {
		return server("https://wfarm.yandex.net/exports/traffic-forecast.json");
	}

	/**
	 * The system property "ru.yandex.yandextraffic.api.server" (e.g. "http://127.0.0.1:8080")
	 * replaces the scheme and host of every URL built here; without it the hosts above stay.
	 */
	private static String server(String url) {
		String server = System.getProperty("ru.yandex.yandextraffic.api.server");
		// Everything from the first '/' after "//" is kept: for a URL ending ".../1.x/?l=map,trf&"
		// the kept part is "/1.x/?l=map,trf&", appended to the property value, so a trailing slash
		// in the property would produce a double slash.
		return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}

	private static String getAppVersion(Context context) {
		String appVersion = null;
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException ignored) {}
		// Null when the package manager cannot find this package's own info.
		return appVersion;
	}


	public static String fetchText(String url, Context context) {
		RequestFuture<String> future = RequestFuture.newFuture();
		// Method 0 is GET; the future serves as both the success and the error listener, so get()
		// returns the body or throws ExecutionException.
		TextRequest request = new TextRequest(0, url, future, future);
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		// Text responses skip Volley's cache, so each call goes to the network.
		request.setShouldCache(false);
		// The shared tag lets shutdown cancel pending requests from both fetch methods.
		request.setTag("yandexTraffic");
		requestQueue.add(request);
		try {
			// Blocks until Volley delivers; failures are logged and turn into a null return.
			return future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} finally {
			// Cancels the request when get() ended early through interruption, and does nothing
			// once the request has completed.
			future.cancel(true);
		}
		return null;
	}
	
	public static Bitmap fetchBitmap(String url, Context context, boolean cacheable) {
		RequestFuture<Bitmap> future = RequestFuture.newFuture();
		// A maximum width and height of 0 disable downscaling, so the image is decoded at its full
		// size.
		ImageRequest request = new ImageRequest(url, future, 0, 0, null, null, future);
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context);
		}
		// Caching is the caller's choice; MapImageTask passes its useCache flag here.
		request.setShouldCache(cacheable);
		request.setTag("yandexTraffic");
		requestQueue.add(request);
		try {
			return future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} finally {
			future.cancel(true);
		}
		return null;
	}

	public static void shutdown() {		
		if (requestQueue != null) {
			requestQueue.cancelAll("yandexTraffic");
			// Stopping ends the queue's worker threads; nulling the field lets a later fetch
			// create a fresh queue.
			requestQueue.stop();
			requestQueue = null;
		}
	}
	
	public static class TextRequest extends StringRequest {
		public TextRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
			super(method, url, listener, errorListener);
		}

		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) {
			try {
				// Decodes the body as UTF-8 whatever charset the headers name, and still derives
				// cache metadata from those headers.
				return Response.success(new String(response.data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
			} catch (UnsupportedEncodingException e) {
				return Response.error(new ParseError(e));
			}
		}
	}
}
