/*
 * Owns the single Volley request queue, built with certificate pinning enabled and user decisions
 * on trust issues allowed, and lets callers register trust-issue listeners on it. A debug queue
 * with a custom interceptor is chosen by calling initDebugMode before the first getInstance. The
 * queue is built once, inside getInstance.
 */
package com.yandex.auth.network;

import com.android.volley.RequestQueue;
import com.yandex.network.pinning.BuildResult;
import com.yandex.network.pinning.DebugRequestQueueBuilder;
import com.yandex.network.pinning.PinningConfiguration;
import com.yandex.network.pinning.RequestQueueBuilder;
import com.yandex.network.pinning.TrustIssueListener;
import com.yandex.network.pinning.UuidProvider;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.util.ContextHolder;

import okhttp3.Interceptor;

public class PinningManager {

    private static final String TAG =
            AuthHelper.buildLogTag(PinningManager.class);
    private static final Object instanceLock = new Object();
    private static boolean debugMode = false;
    private static Interceptor debugInterceptor;
    private static UuidProvider uuidProvider =
            new com.yandex.auth.accountops.UuidProvider();

    /**
     * Has an effect only before the first successful getInstance; after that it throws, because
     * the queue has already been built.
     */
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
                    // The queue is built before the instance is published, so no thread sees an
                    // instance without a queue; if the build throws, instance stays null and the
                    // next call tries again.
                    PinningManager result = new PinningManager();
                    result.initRequestQueue();
                    instance = result;
                }
            }
        }
        return instance;
    }

    private static volatile PinningManager instance;

    public BuildResult<RequestQueue> requestQueue;

    private PinningManager() {

    }

    private synchronized void initRequestQueue() {
        if (requestQueue == null) {
            ContextHolder holder = ContextHolder.getInstance();
            PinningConfiguration configuration =
                    new PinningConfiguration(uuidProvider);
            configuration.setUserDecisionAllowed(true);
            configuration.setPinningEnabled(true);
            if (debugMode) {
                requestQueue = ((DebugRequestQueueBuilder) new DebugRequestQueueBuilder(holder).setConfiguration(configuration)).setInterceptor(debugInterceptor).build();
            }
            else {
                requestQueue = new RequestQueueBuilder(holder).setConfiguration(configuration).build();
            }
            // A failed build surfaces as a RuntimeException wrapping the builder's error, not as
            // an unusable queue.
            if (!requestQueue.isSuccessful()) {
                throw new RuntimeException(requestQueue.getError());
            }

            requestQueue.getTrustIssueListeners();
        }
    }

    public final void addListener(TrustIssueListener listener) {
        // Null listeners are ignored rather than stored.
        if (listener != null) {
            requestQueue.getTrustIssueListeners().add(listener);
        }
    }

    public final void removeListener(TrustIssueListener listener) {
        if (listener != null) {
            requestQueue.getTrustIssueListeners().remove(listener);
        }
    }
}
