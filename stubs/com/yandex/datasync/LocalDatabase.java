/*
 * Part of the stand-in for the DataSync client (a native engine no registry serves): a database
 * handle over a LocalStore. Results reach the listener set at the time they are delivered, on the
 * main looper (the *Blocking calls deliver at once). The store stands for the cloud copy too, so
 * a sync has nothing to download: it tells this handle's snapshots that are behind to re-read.
 * An account's database syncs only with a token from the account.
 */
package com.yandex.datasync;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.yandex.runtime.Error;
import com.yandex.runtime.auth.Account;
import com.yandex.runtime.auth.TokenListener;

import java.util.ArrayList;

final class LocalDatabase implements Database {
    private interface Event {
        void deliver(DatabaseListener listener);
    }

    private final LocalDatabaseManager manager;
    private final String databaseId;
    private final Account account;
    private final String uid;
    private LocalStore store;
    private DatabaseListener listener;
    private boolean valid = true;
    private final java.util.List<LocalSnapshot> snapshots = new ArrayList<LocalSnapshot>();
    long syncInterval = 0;

    LocalDatabase(LocalDatabaseManager manager, String databaseId, Account account) {
        this.manager = manager;
        this.databaseId = databaseId;
        this.account = account;
        this.uid = account == null ? null : account.uid();
        this.store = LocalStore.get(databaseId, uid);
    }

    @Override
    public void requestInfo() {
        checkValid();
        post(new Event() {
            @Override
            public void deliver(DatabaseListener listener) {
                listener.onDatabaseInfo(new DatabaseInfo(databaseId));
            }
        });
    }

    @Override
    public void requestSync() {
        checkValid();
        manager.whenInitialized(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    sync();
                    return;
                }
                account.requestToken(new TokenListener() {
                    @Override
                    public void onTokenReceived(String token) {
                        sync();
                    }

                    @Override
                    public void onTokenRefreshFailed(String message) {
                        postError(new LocalErrors.Auth(message));
                    }

                    @Override
                    public void onPasswordRequired(Intent intent) {
                        postError(new LocalErrors.Auth("password required"));
                    }
                });
            }
        });
    }

    @Override
    public void setSyncInterval(long interval) {
        syncInterval = interval;
        manager.reschedule(this);
    }

    @Override
    public void requestReset() {
        checkValid();
        post(new Event() {
            @Override
            public void deliver(DatabaseListener listener) {
                reset();
                listener.onDatabaseReset();
            }
        });
    }

    @Override
    public void requestResetBlocking() {
        checkValid();
        reset();
        if (listener != null) {
            listener.onDatabaseReset();
        }
    }

    @Override
    public void openSnapshot() {
        checkValid();
        post(new Event() {
            @Override
            public void deliver(DatabaseListener listener) {
                deliverSnapshot(listener);
            }
        });
    }

    @Override
    public void openSnapshotBlocking() {
        checkValid();
        if (listener != null) {
            deliverSnapshot(listener);
        }
    }

    @Override
    public void setResolutionRule(String collection, String record, ResolutionRule resolution) {
        store.setRule(collection, record, resolution);
    }

    @Override
    public String getDatabaseId() {
        return databaseId;
    }

    @Override
    public void close() {
        valid = false;
        listener = null;
        setSyncInterval(0);
        closeSnapshots();
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void setListener(DatabaseListener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        return "LocalDatabase{" + (uid == null ? "" : uid) + "/" + databaseId + "}";
    }

    /// Private

    private void sync() {
        post(new Event() {
            @Override
            public void deliver(DatabaseListener listener) {
                listener.onDatabaseSyncStarted();
            }
        });
        if (store.dropped) {
            postError(new LocalErrors.Outdated());
            return;
        }
        for (LocalSnapshot snapshot : new ArrayList<LocalSnapshot>(snapshots)) {
            synchronized (store) {
                snapshot.setOutdatedIfBehind();
            }
        }
        post(new Event() {
            @Override
            public void deliver(DatabaseListener listener) {
                listener.onDatabaseSyncFinished();
            }
        });
    }

    private void deliverSnapshot(DatabaseListener listener) {
        if (store.dropped) {
            listener.onDatabaseError(new LocalErrors.Outdated());
            return;
        }
        for (java.util.Iterator<LocalSnapshot> it = snapshots.iterator(); it.hasNext();) {
            if (!it.next().isValid()) {
                it.remove();
            }
        }
        LocalSnapshot snapshot = new LocalSnapshot(store);
        snapshots.add(snapshot);
        listener.onDatabaseSnapshot(snapshot);
    }

    /** Drops this handle's snapshots and moves it onto the current copy of the database. */
    private void reset() {
        closeSnapshots();
        store = LocalStore.get(databaseId, uid);
    }

    private void closeSnapshots() {
        for (LocalSnapshot snapshot : snapshots) {
            snapshot.close();
        }
        snapshots.clear();
    }

    private void postError(final Error error) {
        post(new Event() {
            @Override
            public void deliver(DatabaseListener listener) {
                listener.onDatabaseError(error);
            }
        });
    }

    private void post(final Event event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DatabaseListener current = listener;
                if (valid && current != null) {
                    event.deliver(current);
                }
            }
        });
    }

    private void checkValid() {
        if (!valid) {
            throw new IllegalStateException("database " + databaseId + " is closed");
        }
    }
}
