/*
 * Single process-wide SyncedModel for the home and work addresses, stored under a fixed database
 * id. initialize creates it once and ignores later calls; loadModel returns it or throws if
 * initialize never ran. Each model is a PlaceList seeded with home and work entries, and listener
 * notifications are forwarded to PlacesListener.
 */
package ru.yandex.places.api;

import com.yandex.datasync.Snapshot;
import com.yandex.runtime.Error;

import ru.yandex.datasync.internal.PlaceList;
import ru.yandex.datasync.internal.PlacesCache;
import ru.yandex.datasync.internal.SyncedModel;

public final class PlacesRoot extends SyncedModel<PlacesListener, PlaceList> {
    public static void initialize(final String homeTitle, final String workTitle, Loadable<Places> callback) {
        if (instance == null)
            instance = new PlacesRoot(homeTitle, workTitle, callback);
    }

    public static PlacesRoot loadModel() {
        if (instance == null) {
            throw new RuntimeException("PlacesRoot is not initialized.");
        }
        return instance;
    }

    protected PlaceList buildModel(Snapshot aSnapshot, PlacesCache container) {
        PlaceList result = new PlaceList(container, aSnapshot);
        // The titles are used only while no stored record exists.
        result.addPlace("home", PlaceType.HOME, homeTitle);
        result.addPlace("work", PlaceType.WORK, workTitle);

        return result;
    }

    protected void notifyLoading(PlacesListener listener, boolean outdated) {
        listener.onLoading(outdated);
    }

    protected void notifyLoaded(PlacesListener listener, PlaceList model, Container container) {
        listener.onLoaded(model, container);
    }

    protected void notifyError(PlacesListener listener, Error error) {
        listener.onError(error);
    }

    private final String homeTitle;
    private final String workTitle;

    private PlacesRoot(final String homeTitle, final String workTitle, Loadable<Places> callback) {
        super(".ext.profile@addresses", callback);
        // Assigned only after the base constructor, which already opens the database, has
        // returned.
        this.homeTitle = homeTitle;
        this.workTitle = workTitle;
    }

    @Override
    protected PlaceList createModel(Snapshot aSnapshot, PlacesCache container) {
        return this.buildModel(aSnapshot, container);
    }

    private static PlacesRoot instance = null;
}
