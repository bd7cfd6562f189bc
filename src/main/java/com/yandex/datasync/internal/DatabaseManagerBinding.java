/*
 * Native-backed manager that initializes storage from a path and app id, opens Database objects
 * per account, lists and deletes databases, sets list sync intervals and follows the app's pause
 * and resume. Every interface method is native. The Java part holds the handle and two
 * Subscription objects. One turns ListListener objects into native listeners through
 * createListListener. The other wraps Account objects through createAccount.
 */
package com.yandex.datasync.internal;

import com.yandex.datasync.Database;
import com.yandex.datasync.DatabaseManager;
import com.yandex.datasync.ListListener;
import com.yandex.runtime.NativeObject;
import com.yandex.runtime.auth.Account;
import com.yandex.runtime.subscription.Subscription;

public class DatabaseManagerBinding implements DatabaseManager {
    protected DatabaseManagerBinding(NativeObject handle) {
        nativeObject = handle;
    }

    @Override public native void initialize(String path, String appId);
    @Override public native void onPause();
    @Override public native void onResume();
    @Override public native Database openDatabase(String databaseId, Account account);
    @Override public native boolean isValid();
    @Override public native boolean isForceLegacyFormat();
    @Override public native void setForceLegacyFormat(boolean forceLegacyFormat);
    @Override public native void setListSyncInterval(long interval, Account account);
    @Override public native void requestDatabaseList(Account account);
    @Override
    public native void deleteDatabase(String databaseId, DeleteListener handler, Account account);

    @Override
    public native void setListListener(ListListener listListener);
    static native NativeObject createListListener(ListListener nativeListener);
    /**
     * Factory for native ListListener counterparts, used the same way as the listener
     * subscriptions in the other bindings.
     */
    private Subscription<ListListener> listListenerSubscription =
            new Subscription<ListListener>() {
        @Override
        public NativeObject createNativeListener(ListListener nativeListener) {
            return createListListener(nativeListener);
        }
    };

    static native NativeObject createAccount(Account nativeAccount);
    /**
     * Account uses the same Subscription mechanism as the listeners, although it is not a
     * listener: createNativeListener wraps the Java Account through createAccount.
     */
    private Subscription<Account> accountSubscription =
            new Subscription<Account>() {
        @Override
        public NativeObject createNativeListener(Account nativeAccount) {
            return createAccount(nativeAccount);
        }
    };

    /**
     * Handle fixed at construction, since the field is final.
     */
    private final NativeObject nativeObject;
}
