/*
 * Stand-in for the DataSync client's snapshot (a native engine no registry serves). A working copy
 * of a database: changes stay in it until sync().
 */
package com.yandex.datasync;

public interface Snapshot {
    Collection collection(String name);
    /** Sends this snapshot's changes to the database and returns the records changed elsewhere. */
    RecordIterator sync();
    void close();
    boolean isValid();
    void setOutdatedListener(OutdatedListener outdatedListener);
}
