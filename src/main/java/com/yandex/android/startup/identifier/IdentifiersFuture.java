/*
 * Blocks callers until start-up identifiers arrive through onIdentifiersReceived, then hands them
 * the received Bundle. The callback and the waiting get calls share two fields, guarded by the
 * object's monitor. notifyAll wakes every waiter once the result is stored. Cancellation is not
 * supported: cancel always returns false.
 */
package com.yandex.android.startup.identifier;

import android.os.Bundle;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * IdentifiersFuture is an implementation of {@link Future Future&lt;Bundle&gt;} which is getting Start-up client identifiers {@link Bundle}.
 */
@Deprecated
public class IdentifiersFuture implements StartupClientIdentifierListener, Future<Bundle> {

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return mResultReceived || isCancelled();
    }

    @Override
    public Bundle get() throws InterruptedException {
        try {
            // A null limit means waiting with no timeout; if that wait ends with no result, the
            // TimeoutException is swallowed and null is returned.
            return doGet(null);
        } catch (TimeoutException e) { }

        return null;
    }

    @Override
    public Bundle get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    private synchronized Bundle doGet(Long millis) throws InterruptedException, TimeoutException {
        if (!mResultReceived) {

            if (millis == null) {
                wait(0);
            } else if (millis > 0) {
                wait(millis);
            }

            if (!mResultReceived) {
                throw new TimeoutException();
            }

            return mIdentifierBundle;
        }

        return mIdentifierBundle;
    }

    @Override
    public synchronized void onIdentifiersReceived(Bundle bundle) {
        mResultReceived = true;
        mIdentifierBundle = bundle;
        notifyAll();
    }

    private boolean mResultReceived;
    private Bundle mIdentifierBundle;

}
