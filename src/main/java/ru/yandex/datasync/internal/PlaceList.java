/*
 * Holds the address places of one snapshot as an indexed Places list and keeps it in step with
 * record batches. A batch first goes to each existing place, which drops removed ones, then ids
 * with no live place become new places, and finally every change callback runs.
 */
package ru.yandex.datasync.internal;

import com.yandex.datasync.RecordIterator;
import com.yandex.datasync.Snapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.yandex.places.api.ChangeListener;
import ru.yandex.places.api.Place;
import ru.yandex.places.api.PlaceType;
import ru.yandex.places.api.Places;

public final class PlaceList implements RecordListener, Places {
    @Override
    public int size() {
        return places.size();
    }

    @Override
    public Place get(int i) {
        return places.get(i);
    }

    public PlaceList(PlacesCache container, Snapshot aSnapshot) {
        this.container = container;
        this.snapshot = aSnapshot;
    }

    public void addListener(ChangeListener.ChangeCallback callback) {
        listeners.add(callback);
    }

    public void addPlace(String recordId, PlaceType type, String title) {
        // Syncs the snapshot right after adding, though the place writes no record until its
        // update.
        places.add( new AddressPlace(snapshot, container, recordId, type, title) );
        snapshot.sync();
    }

    @Override
    public void onRecords(RecordIterator recordIterator) {
        syncRecords( collectIds(recordIterator) );
    }

    /**
     * recordIds is changed in place: ids of kept places are removed from it.
     */
    private void syncRecords(Set<String> recordIds) {
        Set<String> remoteIds = new HashSet<>();
        for (Iterator<AddressPlace> placeIter = places.iterator(); placeIter.hasNext();) {
            AddressPlace place = placeIter.next();
            place.applyRecords(recordIds);
            if (place.isRemoved()) {
                placeIter.remove();
            } else {
                remoteIds.add( place.getRecordId() );
            }
        }
        // Example: batch {home, work, x} with both places kept leaves {x}, which is then tried as
        // a new place.
        recordIds.removeAll(remoteIds);

        for (String recordId: recordIds) {
            try {
                // Ids other than home and work throw SyncException in the constructor and are
                // skipped.
                places.add( new AddressPlace(snapshot, container, recordId) );
            } catch (SyncException ex) {
                //  No action
            }
        }

        // Runs even when the batch changed nothing.
        for (ChangeListener.ChangeCallback callback: listeners.getAlive()) {
            callback.run();
        }
    }

    /// Private

    private Set<String> collectIds(RecordIterator records) {
        Set<String> result = new HashSet<>();
        while (records.hasNext()) {
            String recordId = records.next().recordId();
            result.add(recordId);
        }
        return result;
    }

    private final WeakListenerSet<ChangeListener.ChangeCallback> listeners
            = new WeakListenerSet<>();
    private final PlacesCache container;
    private final Snapshot snapshot;
    private final List<AddressPlace> places = new ArrayList<>();
}
