/*
 * Part of the stand-in for the DataSync client (a native engine no registry serves): the database
 * manager. Databases are kept per account and id (LocalStore). Syncs asked for before
 * initialize(uuid, deviceId) wait for it; periodic syncs (setSyncInterval) run only while the
 * manager is resumed.
 */
package com.yandex.datasync;

import android.os.Handler;
import android.os.Looper;

import com.yandex.runtime.auth.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class LocalDatabaseManager implements DatabaseManager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final java.util.List<Runnable> pending = new ArrayList<Runnable>();
    private final Map<Object, Runnable> timers = new HashMap<Object, Runnable>();
    private final Map<Object, Long> intervals = new HashMap<Object, Long>();
    private boolean initialized = false;
    private boolean resumed = false;
    private boolean forceLegacyFormat = false;
    private ListListener listListener;

    @Override
    public synchronized void initialize(String uuid, String deviceId) {
        initialized = true;
        for (Runnable task : pending) {
            handler.post(task);
        }
        pending.clear();
    }

    @Override
    public synchronized void onPause() {
        resumed = false;
        for (Runnable timer : timers.values()) {
            handler.removeCallbacks(timer);
        }
    }

    @Override
    public synchronized void onResume() {
        if (!resumed) {
            resumed = true;
            for (Map.Entry<Object, Runnable> timer : timers.entrySet()) {
                handler.postDelayed(timer.getValue(), intervals.get(timer.getKey()));
            }
        }
    }

    @Override
    public Database openDatabase(String databaseId, Account account) {
        return new LocalDatabase(this, databaseId, account);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isForceLegacyFormat() {
        return forceLegacyFormat;
    }

    @Override
    public void setForceLegacyFormat(boolean forceLegacyFormat) {
        this.forceLegacyFormat = forceLegacyFormat;
    }

    @Override
    public void setListSyncInterval(long interval, final Account account) {
        schedule(account == null ? "" : account.uid(), interval, new Runnable() {
            @Override
            public void run() {
                requestDatabaseList(account);
            }
        });
    }

    @Override
    public void requestDatabaseList(final Account account) {
        whenInitialized(new Runnable() {
            @Override
            public void run() {
                ListListener listener = listListener;
                if (listener != null) {
                    java.util.List<DatabaseInfo> result = new ArrayList<DatabaseInfo>();
                    for (String id : LocalStore.databaseIds(account == null ? null : account.uid())) {
                        result.add(new DatabaseInfo(id));
                    }
                    listener.onDatabaseListUpdated(result);
                }
            }
        });
    }

    @Override
    public void deleteDatabase(final String databaseId, final DeleteListener handler, final Account account) {
        whenInitialized(new Runnable() {
            @Override
            public void run() {
                if (LocalStore.drop(databaseId, account == null ? null : account.uid())) {
                    handler.onDatabaseDeleted(databaseId);
                } else {
                    handler.onDatabaseDeleteError(new LocalErrors.NotFound());
                }
            }
        });
    }

    @Override
    public void setListListener(ListListener listListener) {
        this.listListener = listListener;
    }

    /// Package

    synchronized void whenInitialized(Runnable task) {
        if (initialized) {
            handler.post(task);
        } else {
            pending.add(task);
        }
    }

    void reschedule(final LocalDatabase database) {
        schedule(database, database.syncInterval, new Runnable() {
            @Override
            public void run() {
                if (database.isValid()) {
                    database.requestSync();
                }
            }
        });
    }

    /** Runs task every interval ms while resumed; interval 0 stops it. */
    private synchronized void schedule(final Object key, long interval, final Runnable task) {
        Runnable old = timers.remove(key);
        if (old != null) {
            handler.removeCallbacks(old);
        }
        if (interval <= 0) {
            intervals.remove(key);
            return;
        }
        intervals.put(key, interval);
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                task.run();
                synchronized (LocalDatabaseManager.this) {
                    if (resumed && timers.get(key) == this) {
                        handler.postDelayed(this, intervals.get(key));
                    }
                }
            }
        };
        timers.put(key, timer);
        if (resumed) {
            handler.postDelayed(timer, interval);
        }
    }
}
