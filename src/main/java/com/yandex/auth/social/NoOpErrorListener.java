/*
 * Shared error listener that ignores every Volley error; the private constructor keeps the
 * instance from getInstance the only one.
 */
package com.yandex.auth.social;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class NoOpErrorListener implements Response.ErrorListener {
    private static final NoOpErrorListener INSTANCE = new NoOpErrorListener();
    
    private NoOpErrorListener() {};
    
    public static Response.ErrorListener getInstance() {
        return INSTANCE;
    }
    
    @Override
    public final void onErrorResponse(VolleyError error) {}
}
