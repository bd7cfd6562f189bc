/*
 * Volley request base class that decodes a JSON object response and delivers the subclass's parsed
 * result to a listener. parseNetworkResponse decodes the raw bytes using the response charset,
 * builds a JSONObject, and hands it to parseJson. Encoding and JSON errors become a ParseError.
 * Volley then calls deliverResponse with the success value. The request body is declared as
 * form-urlencoded UTF-8.
 */
package com.yandex.auth.accountops;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public abstract class JsonPostRequest<T> extends UrlRequest<T>
{
    /**
     * Evaluates to "application/x-www-form-urlencoded; charset=utf-8".
     */
    private static final String CONTENT_TYPE = String.format("application/x-www-form-urlencoded; charset=%s", "utf-8");
    private final Response.Listener<T> listener;

    public JsonPostRequest(String url, Response.Listener<T> response, Response.ErrorListener errorListener)
    {
        // With DEPRECATED_GET_OR_POST, Volley sends a POST when a post body is present and a GET
        // otherwise.
        this(Method.DEPRECATED_GET_OR_POST, url, response, errorListener);
    }

    public JsonPostRequest(int method, String url, Response.Listener<T> response, Response.ErrorListener errorListener)
    {
        super(method, url, errorListener);
        listener = response;
    }

    /**
     * One SocialResponseListener serves as both error listener and success listener. The cast
     * through the raw Listener type is unchecked, so a listener that cannot take T fails with
     * ClassCastException only when onResponse runs.
     */
    public JsonPostRequest(String url, SocialResponseListener response)
    {
        super(Method.POST, url, response);
        listener = (Response.Listener<T>) (Response.Listener) response;
    }

    @Override
    protected void deliverResponse(T response)
    {
        listener.onResponse(response);
    }

    /**
     * Both the legacy post-body hook and the current body hook report the same content type.
     */
    @Override
    public String getPostBodyContentType()
    {
        return getBodyContentType();
    }

    @Override
    public String getBodyContentType()
    {
        return CONTENT_TYPE;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response)
    {
        Response<T> networkResponse;
        try
        {
            // With a null default, parseCharset returns null when the Content-Type header has no
            // charset, and UTF-8 is then used. For example, "application/json" decodes as utf-8,
            // while "text/plain; charset=windows-1251" uses windows-1251.
            String charset = HttpHeaderParser.parseCharset(response.headers, null);
            if (charset == null)
            {
                charset = "utf-8";
            }
            String decodedBody = new String(response.data, charset);
            JSONObject json = new JSONObject(decodedBody);
            // Only UnsupportedEncodingException and JSONException are mapped to ParseError; any
            // other exception from parseJson propagates.
            networkResponse = parseJson(json);
        }
        catch (UnsupportedEncodingException e)
        {
            networkResponse = Response.error(new ParseError(e));
        }
        catch (JSONException e)
        {
            networkResponse = Response.error(new ParseError(e));
        }
        return networkResponse;
    }

    /**
     * Subclasses return Response.success or Response.error; a JSONException thrown here becomes a
     * ParseError in parseNetworkResponse.
     */
    protected abstract Response<T> parseJson(JSONObject json) throws JSONException;
}
