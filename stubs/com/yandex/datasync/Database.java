/*
 * Stand-in for the DataSync client's database handle (a native engine no registry serves). Results
 * come through the DatabaseListener set on it.
 */
package com.yandex.datasync;

public interface Database {
    void requestInfo();
    void requestSync();
    /** Milliseconds between syncs while the manager is resumed; 0 stops them. */
    void setSyncInterval(long interval);
    void requestReset();
    void requestResetBlocking();
    void openSnapshot();
    void openSnapshotBlocking();
    void setResolutionRule(String collection, String record, ResolutionRule resolution);
    String getDatabaseId();
    void close();
    boolean isValid();
    void setListener(DatabaseListener listener);
}
