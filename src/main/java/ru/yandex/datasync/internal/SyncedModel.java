/*
 * Keeps one model built from a datasync database snapshot for the current account and tells
 * listeners when it is loading, loaded or failed. A SnapshotAdapter opens the database; when its
 * snapshot is ready this object takes over database events, builds the model and, if signed in,
 * starts sync and opens a second anonymous adapter handled by SyncListener. Sign-in, sign-out,
 * outdated errors and failed loads all go through invalidate, which clears the model and closes
 * the adapters; closing the main adapter leads to onSnapshotReset, which opens a fresh adapter for
 * the current account.
 */
package ru.yandex.datasync.internal;

import android.util.Log;

import com.yandex.datasync.DatabaseInfo;
import com.yandex.datasync.DatabaseListener;
import com.yandex.datasync.OutdatedError;
import com.yandex.datasync.OutdatedListener;
import com.yandex.datasync.Snapshot;
import com.yandex.runtime.Error;
import com.yandex.runtime.auth.Account;

import ru.yandex.account.session.AccountSession;
import ru.yandex.places.api.Container;
import ru.yandex.places.api.Loadable;
import ru.yandex.places.api.SyncState;

public abstract class SyncedModel<L, M extends RecordListener>
        extends AccountSession.NoOpSessionListener
        implements DatabaseListener, OutdatedListener,
            AccountSession.SessionListener,
            SnapshotAdapter.SnapshotListener,
            Loadable.ModelObserver
{
    /**
     * Late listeners get the current state at once: loaded if a model exists, loading if an
     * earlier attempt failed, otherwise nothing.
     */
    public void addListener(L listener) {
        listeners_.add(listener);
        if (model_ != null) {
            notifyLoaded(listener, model_, container);
        } else if (errored_) {
            notifyLoading(listener, outdated_);
        }
    }

    public void removeListener(L listener) {
        listeners_.remove(listener);
    }

    public SyncState getSyncState() { return syncState_; }

    public M getModel() { return model_; }

    @Override
    public void onDatabaseInfo(DatabaseInfo databaseInfo) {
        //  No action yet
    }

    @Override
    public void onDatabaseSnapshot(Snapshot snapshot) {
        //  No action yet
    }

    @Override
    public void onDatabaseSyncStarted() {
        //  No action yet
    }

    @Override
    public void onDatabaseSyncFinished() {
        // closing_ is set when the model was handed to a loading callback; the first finished sync
        // then unloads that callback and forgets it.
        if (closing_) {
            closing_ = false;
            modelCallback_.unload();
            modelCallback_ = null;
        }
        syncState_.pauseSync();
    }

    @Override
    public void onDatabaseReset() {
        //  No action yet
    }

    @Override
    public void onDatabaseError(Error error) {
        // An outdated database is invalidated with a reset request; listeners get the error either
        // way.
        if (error instanceof OutdatedError) {
            invalidate(false, true);
        }

        for(L listener: listeners_.getAlive()) {
            notifyError(listener, error);
        }
    }

    @Override
    public void onSignedIn(String login) {
        invalidate(false, false);
    }

    @Override
    public void onSignedOut() {
        invalidate(false, false);
    }

    @Override
    public void onSignInFailed() {
        //  No action yet
    }

    @Override
    public void onOutdated() {
        // Feeds the records returned by sync into the model; any failure, a null model included,
        // invalidates with the outdated flag set.
        try {
            Snapshot snapshot = adapter.getSnapshot();
            RecordListener model = model_;
            model.onRecords( snapshot.sync() );
        } catch (Exception ex) {
            invalidate(true, false);
        }
    }

    @Override
    public void onSnapshotReady() {
        // From here on database events come to this object instead of the adapter.
        adapter.getDatabase().setListener(this);
        Snapshot snapshot = adapter.getSnapshot();
        snapshot.setOutdatedListener(this);
        syncState_.setDatabase( adapter.getDatabase() );

        // Loading waits while a model callback exists that is not yet loaded.
        if (!shouldWait()) {
            loadModel();
        }
    }

    @Override
    public void onSnapshotError() {
        for (L listener: listeners_.getAlive()) {
            notifyError(listener, new InvalidError(this));
        }
    }

    @Override
    public void onSnapshotReset() {
        // Reached when a close of the main adapter completes, so a new adapter for the account
        // current at that moment replaces it.
        adapter = new SnapshotAdapter(databaseId_, getAccount(), this);
    }

    /// Protected

    protected void onModelChanged(M oldModel, M newModel) {
        // No action
    }

    protected abstract M createModel(Snapshot snapshot, PlacesCache container);

    protected abstract void notifyLoading(L listener, boolean outdated);
    protected abstract void notifyLoaded(L listener, M model, Container container);
    protected abstract void notifyError(L listener, Error error);

    protected SyncedModel(String databaseId, Loadable<? super M> modelCallback) {
        this.databaseId_ = databaseId;
        this.modelCallback_ = modelCallback;

        AccountSession.registerGlobalListener(this, false);
        adapter = new SnapshotAdapter(this.databaseId_, getAccount(), this);

        if (this.modelCallback_ != null) {
            this.modelCallback_.addObserver(this);
            this.modelCallback_.load();
        }
    }

    /// Private

    private void loadModel() {
        try {
            // On failure both adapters are closed, the main one with a reset request; the close
            // inside invalidate then does nothing because the adapter is already closing.
            model_ = createModel(adapter.getSnapshot(), container);
        } catch (Exception ex) {
            Log.d("xxx", String.format("DatabaseId: %s , \n Snapshot: %s, \n ASnaphot: %s", databaseId_, adapter, previousAdapter));
            if (previousAdapter != null) {
                previousAdapter.close(false);
            }
            adapter.close(true);
            invalidate(true, false);
            return;
        }

        // A callback that is loading takes the model; otherwise the callback is dropped for good.
        if (wantsModel()) {
            modelCallback_.setData(model_);
            closing_ = true;
        } else {
            modelCallback_ = null;
        }

        for (L listener: listeners_.getAlive()) {
            notifyLoaded(listener, model_, container);
        }

        // Anonymous sessions get no sync and no second adapter.
        if (!adapter.isAnonymous()) {
            syncState_.startSync();
            previousAdapter = new SnapshotAdapter(databaseId_, null, this.syncListener);
        }
    }

    private void invalidate(boolean fromOutdated, boolean fromReset) {
        model_ = null;
        errored_ = true;
        outdated_ = fromOutdated;
        // Cancels any pending unload of the callback.
        closing_ = false;

        syncState_.stopSync();

        // The second adapter's listener ignores reset, so closing it does not reopen anything.
        if (previousAdapter != null) {
            previousAdapter.close(false);
        }
        adapter.close(fromReset);

        for (L listener : listeners_.getAlive()) {
            notifyLoading(listener, fromOutdated);
        }
    }

    private boolean shouldWait() {
        return modelCallback_ != null && !modelCallback_.isLoaded();
    }

    private boolean wantsModel() {
        return modelCallback_ != null && modelCallback_.isLoading();
    }

    private static Account getAccount() {
        return AccountSession.isSignedIn() ? AccountSession.getRuntimeAccount() : null;
    }

    public static int STATE_NONE = 0;
    public static int STATE_PENDING = 1;
    public static int STATE_READY = 2;

    private SnapshotAdapter.SnapshotListener syncListener = new SyncListener(this);
    private final WeakListenerSet<L> listeners_ = new WeakListenerSet<>();
    private final String databaseId_;
    private Loadable<? super M> modelCallback_;
    private SnapshotAdapter adapter;
    SnapshotAdapter previousAdapter;
    final PlacesCache container = PlacesCache.getInstance();
    M model_;
    private final SyncScheduler syncState_ = new SyncScheduler();
    private boolean errored_ = false;
    private boolean outdated_ = false;
    private boolean closing_ = false;
}
