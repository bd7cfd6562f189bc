/*
 * Stand-in for the DataSync client's database listener (a native engine no registry serves).
 * Called on the main looper.
 */
package com.yandex.datasync;

import com.yandex.runtime.Error;

public interface DatabaseListener {
    void onDatabaseInfo(DatabaseInfo databaseInfo);
    void onDatabaseSnapshot(Snapshot snapshot);
    void onDatabaseSyncStarted();
    void onDatabaseSyncFinished();
    void onDatabaseReset();
    void onDatabaseError(Error error);
}
