/*
 * Singleton ResultReceiver at the centre of the identifier exchange. A bundle sent with
 * REQUEST_IDENTIFIERS is forwarded to the host receiver from AuthHelper, and any other code is
 * read as an answer. For an answer, device_id and uuid are stored as the latest AnalyticsData and
 * passed to each AnalyticsWaiter registered in listeners that is still reachable. Each entry is
 * dropped after that single delivery, so a waiter must be registered before the answer arrives.
 */
package com.yandex.auth.analytics;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.yandex.auth.AuthHelper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the identifiers (device_id, uuid) a host app's AnalyticsReceivers sends back and hands
 * them to the waiting AnalyticsWaiters.
 */
public final class AnalyticsIdentifiers extends ResultReceiver {
    public static final String DEVICE_ID = "device_id";
    public static final String UUID = "uuid";
    private static volatile AnalyticsIdentifiers instance;

    /**
     * Weak references let a waiter nobody else holds be collected; the copy-on-write list allows
     * entries to be removed while it is being iterated.
     */
    public final List<WeakReference<AnalyticsWaiter>> listeners = new CopyOnWriteArrayList<WeakReference<AnalyticsWaiter>>();
    private volatile AnalyticsData current;

    private AnalyticsIdentifiers() {
        super(null);
    }

    public static AnalyticsIdentifiers getInstance() {
        if (instance == null) {
            synchronized (AnalyticsIdentifiers.class) {
                if (instance == null) {
                    instance = new AnalyticsIdentifiers();
                }
            }
        }
        return instance;
    }

    /**
     * The identifiers received last, null before any.
     */
    public static AnalyticsData current() {
        return getInstance().current;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultData == null) {
            return;
        }
        if (resultCode == AnalyticsReceivers.REQUEST_IDENTIFIERS) {
            // a request for identifiers: the host's receiver answers it
            ResultReceiver host = AuthHelper.getResultReceiver();
            // Skipping this object keeps a request from being delivered back to itself in an
            // endless loop; with no host receiver the request is dropped.
            if (host != null && host != this) {
                host.send(resultCode, resultData);
            }
            return;
        }
        AnalyticsData data = new AnalyticsData(resultData.getString(DEVICE_ID), resultData.getString(UUID));
        current = data;
        for (WeakReference<AnalyticsWaiter> reference : listeners) {
            AnalyticsWaiter waiter = reference.get();
            if (waiter != null) {
                waiter.onIdentifiers(data);
            }
            // The entry is removed whether or not its waiter was still alive, so each registration
            // sees at most one answer.
            listeners.remove(reference);
        }
    }
}
