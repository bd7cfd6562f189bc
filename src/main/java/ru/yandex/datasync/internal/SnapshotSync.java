/*
 * Sync callback that calls sync on the snapshot it wraps whenever a place fires it.
 */
package ru.yandex.datasync.internal;

import com.yandex.datasync.Snapshot;

class SnapshotSync implements BasePlace.SyncCallback {
    SnapshotSync(Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    public void call() {
        snapshot.sync();
    }

    final Snapshot snapshot;
}
