/*
 * Stand-in for the DataSync client's database description (a native engine no registry serves).
 * Handed to onDatabaseInfo and to the list listener.
 */
package com.yandex.datasync;

public final class DatabaseInfo {
    private final String databaseId;

    DatabaseInfo(String databaseId) {
        this.databaseId = databaseId;
    }

    public String getDatabaseId() {
        return databaseId;
    }
}
