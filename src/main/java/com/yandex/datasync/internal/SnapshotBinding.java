/*
 * Native-backed snapshot of a database. collection looks up a collection by name, sync returns a
 * RecordIterator, and close and isValid manage the native object's life. An OutdatedListener given
 * to setOutdatedListener gets a native counterpart through the subscription below, which calls
 * createOutdatedListener. The only other state is the handle, which is fixed at construction.
 */
package com.yandex.datasync.internal;

import com.yandex.datasync.Collection;
import com.yandex.datasync.OutdatedListener;
import com.yandex.datasync.RecordIterator;
import com.yandex.datasync.Snapshot;
import com.yandex.runtime.NativeObject;
import com.yandex.runtime.subscription.Subscription;

public class SnapshotBinding implements Snapshot {
    protected SnapshotBinding(NativeObject handle) {
        nativeObject = handle;
    }

    @Override public native Collection collection(String name);
    @Override public native RecordIterator sync();
    @Override public native void close();
    @Override public native boolean isValid();

    @Override
    public native void setOutdatedListener(OutdatedListener outdatedListener);
    static native NativeObject createOutdatedListener(OutdatedListener nativeOutdatedListener);
    private Subscription<OutdatedListener> outdatedListenerSubscription =
            new Subscription<OutdatedListener>() {
        @Override
        public NativeObject createNativeListener(OutdatedListener nativeOutdatedListener) {
            return createOutdatedListener(nativeOutdatedListener);
        }
    };

    private final NativeObject nativeObject;
}
