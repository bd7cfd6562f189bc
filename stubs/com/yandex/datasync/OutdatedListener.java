/*
 * Stand-in for the DataSync client's outdated listener (a native engine no registry serves). Told
 * when the database holds changes a snapshot has not synced yet.
 */
package com.yandex.datasync;

public interface OutdatedListener {
    void onOutdated();
}
