package ru.yandex.places.api;

import com.yandex.datasync.Snapshot;
import com.yandex.runtime.Error;

import ru.yandex.datasync.internal.PlaceList;
import ru.yandex.datasync.internal.PlacesCache;
import ru.yandex.datasync.internal.SyncedModel;

public final class PlacesRoot extends SyncedModel<PlacesListener, PlaceList> {
    /**
     * Only the first call creates the instance; arguments of later calls are ignored.
     */
    public static void initialize(final String homeId, final String workId, Loadable<Places> callback) {
        if (instance == null)
            instance = new PlacesRoot(homeId, workId, callback);
    }

    /**
     * Throws unless initialize has run first.
     */
    public static PlacesRoot loadModel() {
        if (instance == null) {
            throw new RuntimeException("PlacesRoot is not initialized.");
        }
        return instance;
    }

    protected PlaceList buildModel(Snapshot aSnapshot, PlacesCache container) {
        PlaceList result = new PlaceList(container, aSnapshot);
        // homeId and workId become titles, used only while no stored record exists.
        result.addPlace("home", PlaceType.HOME, homeId);
        result.addPlace("work", PlaceType.WORK, workId);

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

    private final String homeId;
    private final String workId;

    private PlacesRoot(final String homeId, final String workId, Loadable<Places> callback) {
        // Opens the datasync database with this id.
        super(".ext.profile@addresses", callback);
        this.homeId = homeId;
        this.workId = workId;
    }

    @Override
    protected PlaceList createModel(Snapshot aSnapshot, PlacesCache container) {
        return this.buildModel(aSnapshot, container);
    }

    private static PlacesRoot instance = null;
}
