/*
 * Java side of a database whose operations all run in native code; every Database method here is
 * declared native and works through the handle passed to the constructor. Apart from that handle,
 * the only state is a Subscription for DatabaseListener objects. Its createNativeListener builds a
 * native counterpart for a Java listener by calling createDatabaseListener, which pairs with the
 * native setListener.
 */
package com.yandex.datasync.internal;

import com.yandex.datasync.Database;
import com.yandex.datasync.DatabaseListener;
import com.yandex.datasync.ResolutionRule;
import com.yandex.runtime.NativeObject;
import com.yandex.runtime.subscription.Subscription;

public class DatabaseBinding implements Database {
    protected DatabaseBinding(NativeObject handle) {
        nativeObject = handle;
    }

    @Override public native void requestInfo();
    @Override public native void requestSync();
    @Override public native void setSyncInterval(long interval);
    @Override public native void requestReset();
    @Override public native void requestResetBlocking();
    @Override public native void openSnapshot();
    @Override public native void openSnapshotBlocking();
    @Override public native void setResolutionRule(
        String collection, String record, ResolutionRule resolution);
    @Override public native String getDatabaseId();
    @Override public native void close();
    @Override public native boolean isValid();

    @Override
    public native void setListener(DatabaseListener listener);
    static native NativeObject createDatabaseListener(DatabaseListener nativeListener);
    private Subscription<DatabaseListener> databaseListenerSubscription =
            new Subscription<DatabaseListener>() {
        @Override
        public NativeObject createNativeListener(DatabaseListener nativeListener) {
            return createDatabaseListener(nativeListener);
        }
    };

    /**
     * Handle received at construction; final, so one binding object always stands for the same
     * native database.
     */
    private final NativeObject nativeObject;
}
