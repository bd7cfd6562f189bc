/*
 * Stand-in for the DataSync client's entry point (a native engine no registry serves): one
 * in-process database manager (LocalDatabaseManager) per process.
 */
package com.yandex.datasync;

import android.content.Context;

public final class DatabaseManagerFactory {
    private static DatabaseManager instance;

    private DatabaseManagerFactory() {}

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new LocalDatabaseManager();
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DatabaseManagerFactory.initialize has not been called");
        }
        return instance;
    }
}
