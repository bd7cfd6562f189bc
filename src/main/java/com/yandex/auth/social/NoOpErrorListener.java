package com.yandex.auth.social;

import com.a.a.r;
import com.a.a.w;

/**
 * Shared listener that discards errors. It is used for a request whose body and URL are built but
 * which is never queued.
 */
final class NoOpErrorListener implements r.a_2 {
    private static final NoOpErrorListener INSTANCE = new NoOpErrorListener();
    
    private NoOpErrorListener() {};
    
    public static r.a_2 getInstance() {
        return INSTANCE;
    }
    
    @Override
    public final void onErrorResponse(w error) {}
}
