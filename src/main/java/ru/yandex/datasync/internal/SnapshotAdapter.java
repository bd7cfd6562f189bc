/*
 * Opens a datasync database for one account, or anonymously when the account is null, and follows
 * its snapshot lifecycle for one SnapshotListener. Each new snapshot replaces and closes the
 * previous one and reports ready. close either detaches at once and reports reset, or asks the
 * database for a reset first and reports once onDatabaseReset arrives; errors detach the adapter
 * and report an error.
 */
package ru.yandex.datasync.internal;

import com.yandex.datasync.Database;
import com.yandex.datasync.DatabaseInfo;
import com.yandex.datasync.DatabaseListener;
import com.yandex.datasync.DatabaseManagerFactory;
import com.yandex.datasync.Snapshot;
import com.yandex.runtime.Error;
import com.yandex.runtime.auth.Account;

import ru.yandex.common.stub.StubFactory;

public class SnapshotAdapter implements DatabaseListener
{
    public interface SnapshotListener {
        void onSnapshotReady();
        void onSnapshotError();
        void onSnapshotReset();
    }

    public SnapshotAdapter(String databaseId, Account account, SnapshotListener listener) {
        this.isAnonymous_ = (account == null);

        database_ = DatabaseManagerFactory.getInstance().openDatabase(databaseId, account);
        database_.setListener(this);
        // A null listener is replaced by a stub whose methods do nothing, so callbacks need no
        // null checks.
        this.listener = StubFactory.orStub(listener, SnapshotListener.class);
        // Opened last, once the listener field is set, since the resulting snapshot callback
        // reports to it.
        database_.openSnapshot();
    }

    public boolean isAnonymous() {
        return isAnonymous_;
    }
    public Database getDatabase() { return database_; }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    /**
     * Runs once per adapter; later calls do nothing. With reset the adapter stays registered so
     * onDatabaseReset can finish the close.
     */
    public void close(boolean reset) {
        if (!closing_) {
            closing_ = true;
            closeSnapshot();
            snapshot = null;

            if (reset) {
                database_.setListener(this);
                requestReset();
            } else {
                database_.setListener(null);
                this.listener.onSnapshotReset();
            }
        }
    }

    @Override
    public void onDatabaseInfo(DatabaseInfo databaseInfo) {

    }

    @Override
    public void onDatabaseSnapshot(Snapshot snapshot) {
        closeSnapshot();
        this.snapshot = snapshot;

        this.listener.onSnapshotReady();
    }

    @Override
    public void onDatabaseSyncStarted() {

    }

    @Override
    public void onDatabaseSyncFinished() {
        //  No action yet
    }

    /**
     * A reset that arrives while not closing reopens a snapshot instead.
     */
    @Override
    public void onDatabaseReset() {
        if (closing_) {
            database_.setListener(null);
            this.listener.onSnapshotReset();
        } else {
            database_.openSnapshot();
        }
    }

    @Override
    public void onDatabaseError(Error error) {
        database_.setListener(null);
        this.listener.onSnapshotError();
    }

    @Override
    public String toString() {
        return "SnapshotAdapter{" +
                "isAnonymous_=" + isAnonymous_ +
                ", database_=" + database_ +
                ", closing_=" + closing_ +
                ", isValid = " + (snapshot == null ? "null" : snapshot.isValid()) +
                ", databaseIsValid = " + (database_ == null ? "null" : database_.isValid()) +
                '}';
    }

    /// Private

    private void closeSnapshot() {
        if (snapshot != null) {
            snapshot.close();
        }
    }

    private void requestReset() {
        // At most one reset request per adapter.
        if (!resetRequested_) {
            resetRequested_ = true;
            database_.requestReset();
        }
    }

    private Database database_;
    private Snapshot snapshot;
    private boolean isAnonymous_;
    private boolean closing_ = false;
    private boolean resetRequested_ = false;
    private SnapshotListener listener;
}
