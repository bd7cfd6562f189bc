package com.yandex.auth.network;

import com.a.a.p;
import com.yandex.a.a.ag;
import com.yandex.a.a.ao;
import com.yandex.a.a.o;
import com.yandex.a.a.r;
import com.yandex.a.a.s;
import com.yandex.a.a.w;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.accountops.UuidProvider;
import com.yandex.auth.util.ContextHolder;

import okhttp3.Interceptor;

public class PinningManager {

    private static final String TAG =
            AuthHelper.buildLogTag(PinningManager.class);
    private static final Object instanceLock = new Object();
    private static boolean debugMode = false;
    private static Interceptor debugInterceptor;
    private static ao uuidProvider =
            new UuidProvider();

    public static void initDebugMode(Interceptor customInterceptor) {
        if (instance != null) {
            throw new IllegalStateException("PinningManager instance is already initialized");
        }
        debugMode = true;
        debugInterceptor = customInterceptor;
    }

    public static PinningManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    PinningManager result = new PinningManager();
                    result.initRequestQueue();
                    instance = result;
                }
            }
        }
        return instance;
    }

    private static volatile PinningManager instance;

    public o<p> requestQueue;

    private PinningManager() {

    }

    private synchronized void initRequestQueue() {
        if (requestQueue == null) {
            ContextHolder holder = ContextHolder.getInstance();
            ag configuration =
                    new ag(uuidProvider);
            configuration.b(false);
            configuration.a(true);
            if (debugMode) {
                requestQueue = ((s) new s(holder).a(configuration)).a(debugInterceptor).a();
            }
            else {
                requestQueue = ((r) new r(holder).a(configuration)).a();
            }
            if (!requestQueue.d()) {
                throw new RuntimeException(requestQueue.c());
            }

            requestQueue.b();
        }
    }

    public final void addListener(w listener) {
        if (listener != null) {
            requestQueue.b().a(listener);
        }
    }

    public final void removeListener(w listener) {
        if (listener != null) {
            requestQueue.b().b(listener);
        }
    }
}
