/*
 * Stand-in for the DataSync client's database manager (a native engine no registry serves). The
 * in-process implementation is LocalDatabaseManager.
 */
package com.yandex.datasync;

import com.yandex.runtime.Error;
import com.yandex.runtime.auth.Account;

public interface DatabaseManager {
    interface DeleteListener {
        void onDatabaseDeleted(String databaseId);

        void onDatabaseDeleteError(Error error);
    }

    void initialize(String uuid, String deviceId);
    void onPause();
    void onResume();
    Database openDatabase(String databaseId, Account account);
    boolean isValid();
    boolean isForceLegacyFormat();
    void setForceLegacyFormat(boolean forceLegacyFormat);
    void setListSyncInterval(long interval, Account account);
    void requestDatabaseList(Account account);
    void deleteDatabase(String databaseId, DeleteListener handler, Account account);
    void setListListener(ListListener listListener);
}
