/*
 * Represents the home or work address as one record in the common_addresses collection of a
 * datasync snapshot. A place may exist before its record: the first constructor keeps the given
 * title and leaves record null until update inserts it, while the second builds from an existing
 * record and validates it. update writes or deletes the record, syncs the snapshot through
 * SnapshotSync and notifies callbacks; applyRecords refreshes the record when a batch names this
 * id.
 */
package ru.yandex.datasync.internal;

import com.yandex.datasync.AbsoluteTimestamp;
import com.yandex.datasync.Collection;
import com.yandex.datasync.Snapshot;
import com.yandex.mapkit.geometry.Point;

import java.util.Set;

import ru.yandex.places.api.Place;
import ru.yandex.places.api.PlaceType;

final class AddressPlace extends BasePlace implements Place {
    /**
     * Takes the stored title when the record already exists, otherwise the caller's title, which
     * update writes later.
     */
    public AddressPlace(Snapshot aSnapshot, PlacesCache container, String recordId, PlaceType type, String title) {
        super(null, new SnapshotSync(aSnapshot), container);
        this.snapshot = aSnapshot;
        this.recordId = recordId;
        this.type = type;
        Collection collection = getCollection();
        if (collection.hasRecord(this.recordId)) {
            this.record = collection.record(this.recordId);
            this.title = super.getTitle();
        } else {
            this.title = title;
        }
    }

    public AddressPlace(Snapshot aSnapshot, PlacesCache container, String recordId) {
        // Throws SyncException unless recordId is home or work; the title is read from the stored
        // record before the object exists.
        this(aSnapshot, container, recordId, typeFromId(recordId), titleOf(aSnapshot, recordId));

        // Sets the record even if the delegated constructor found none, leaving validate to reject
        // a null one.
        this.record = getCollection().record(recordId);
        validate();
    }

    @Override
    public boolean isRemoved() {
        return record != null && record.deleted();
    }

    @Override
    public String getRecordId() {
        return recordId;
    }

    /**
     * Fixed at construction, so later edits to the stored title field do not show up here.
     */
    public String getTitle() {
        return this.title;
    }

    @Override
    public PlaceType getType() { return type; }

    @Override
    public boolean hasRecord() {
        return this.record != null;
    }

    @Override
    public Point getPoint() {
        return hasRecord() ?
            new Point(record.fieldAsDouble(LATITUDE), record.fieldAsDouble(LONGITUDE))
            : null;
    }

    public String getAddressLine() {
        return hasRecord() ? record.fieldAsString(ADDRESS_LINE) : null;
    }

    @Override
    public String getShortAddress() {
        return hasRecord() && record.hasField(ADDRESS_LINE_SHORT) ?
                record.fieldAsString(ADDRESS_LINE_SHORT) : null;
    }

    @Override
    public void update(Point point, String addressLine, String shortAddress) {
        if (record != null || point != null) {
            Collection collection = getCollection();

            if (point == null) {
                collection.deleteRecord(record.recordId());
                record = null;
            } else {
                // Whole seconds: 1234567 ms becomes 1234 s, one value shared by every timestamp
                // written in this call.
                AbsoluteTimestamp timestamp = new AbsoluteTimestamp(System.currentTimeMillis() / 1000);

                if (record == null) {
                    record = collection.insertRecord(recordId);
                    record.setField(CREATED, timestamp);
                    record.setField(TITLE, title);
                }

                record.setField(LATITUDE, point.getLatitude());
                record.setField(LONGITUDE, point.getLongitude());

                record.setField(ADDRESS_LINE, addressLine);
                record.setField(ADDRESS_LINE_SHORT, shortAddress);

                record.setField(MODIFIED, timestamp);
                record.setField(LAST_USED, timestamp);
            }
        }
        fireCallback();
        notifyListeners();
    }


    @Override
    public void applyRecords(Set<String> recordIds) {
        Collection collection = getCollection();
        String id = getRecordId();
        if (recordIds.contains(id)) {
            if (record == null) {
                record = collection.record(recordId);
            }
            validate();
            notifyListeners();
        }
    }

    @Override
    public String toString() {
        return getType() + "/" + getTitle() + "/" + getShortAddress();
    }

    /// Private

    // Reads every field so that a malformed record fails here.
    private void validate() {
        if (record == null) {
            throw new RuntimeException("record_ is null");
        }
        getTitle();
        getPoint();
        getAddressLine();
        getShortAddress();
        record.fieldAsTimestamp(CREATED);
        record.fieldAsTimestamp(MODIFIED);
        record.fieldAsTimestamp(LAST_USED);
    }

    private Collection getCollection() { return collectionOf(snapshot); }

    private static Collection collectionOf(Snapshot snapshot) {
        return snapshot.collection(CONTAINER);
    }

    /**
     * Only these two ids map to a type; PlaceList relies on the SyncException to skip any other
     * record.
     */
    private static PlaceType typeFromId(String recordId) {
        PlaceType type;

        if (recordId.equals("work")) {
            type = PlaceType.WORK;
        } else if (recordId.equals("home")) {
            type = PlaceType.HOME;
        } else {
            throw new SyncException("Unexpected PlaceType. Record id is " + recordId);
        }
        return type;
    }

    private static String titleOf(Snapshot snapshot, String recordId) {
        return collectionOf(snapshot).record(recordId).fieldAsString(TITLE);
    }

    private final Snapshot snapshot;
    private final String recordId;
    private final String title;
    private final PlaceType type;

    private static final String CONTAINER = "common_addresses";
    private static final String CREATED = "created";
    private static final String MODIFIED = "modified";
    private static final String LAST_USED = "last_used";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String TITLE = "title";
    private static final String ADDRESS_LINE = "address_line";
    private static final String ADDRESS_LINE_SHORT = "address_line_short";
}
