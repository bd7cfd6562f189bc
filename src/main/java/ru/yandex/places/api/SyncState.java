/*
 * Sync control contract; SyncedModel exposes its scheduler through it.
 */
package ru.yandex.places.api;

public interface SyncState {
    void start();

    interface SyncStateListener {
        void onDone();
        void onFail();
    }

    void applyChange(Object change);
    void rejectChange(Object change);
}
