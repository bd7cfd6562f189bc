/*
 * Switches a datasync Database between three modes: stopped (sync interval 0), one-off syncs on
 * request, and periodic syncing at interval 5000 while applyChange holds at least one object. The
 * idle flag records whether syncing was last stopped or started, and it carries over when
 * setDatabase swaps databases. The active flag tracks whether listeners were last told of success:
 * startSync fires onDone each time, while pauseSync fires onFail only once per active period.
 */
package ru.yandex.datasync.internal;

import com.yandex.datasync.Database;

import java.util.HashSet;

import ru.yandex.places.api.SyncState;

class SyncScheduler implements SyncState {

    // while any holder is registered, the database syncs periodically instead of on request
    private final HashSet<Object> holders = new HashSet<>();
    
    private final WeakListenerSet<SyncState.SyncStateListener> listeners = new WeakListenerSet<SyncState.SyncStateListener>();
    
    private Database database;
    private boolean idle = true;
    private boolean active = false;

    /**
     * Carries the idle state over, so the new database starts syncing only if syncing was not
     * stopped on the previous one.
     */
    public void setDatabase(Database database) {
        boolean wasLogout = idle;
        if (this.database != null) {
            stopSync();
        }
        this.database = database;
        if (wasLogout) {
            stopSync();
        } else {
            startSync();
        }
    }

    public void stopSync() {
        idle = true;
        if (database != null) {
            database.setSyncInterval(0);
        }
        active = false;
    }

    public void startSync() {
        idle = false;
        if (holders.isEmpty()) {
            database.requestSync();
        } else {
            database.setSyncInterval(5000);
        }
        
        active = true;
        for(SyncState.SyncStateListener listener : listeners.getAlive()) {
            listener.onDone();
        }
    }

    public void pauseSync() {
        if (active) {
            active = false;
            for(SyncState.SyncStateListener listener : listeners.getAlive()) {
                listener.onFail();
            }
        }
    }

    @Override
    public void start() {
        if (!idle) {
            database.requestSync();
        }
    }

    /**
     * Only the first holder switches to periodic sync; later holders just join the set.
     */
    @Override
    public void applyChange(Object o) {
        if (!idle && holders.isEmpty()) {
            database.setSyncInterval(5000);
        }
        holders.add(o);

    }

    @Override
    public void rejectChange(Object o) {
        if (holders.remove(o)) {
            if (holders.isEmpty() && database != null) {
                database.setSyncInterval(0);
                if (!idle) {
                    database.requestSync();
                }
            }
        }
    }
}
