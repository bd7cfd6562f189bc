/*
 * Mirrors a tree of records whose children field lists child record ids, keeping one FolderPlace
 * per listed child that itself has a children field. On a batch naming its own record it cleans
 * the id list, rebuilds its child list in id order reusing existing objects, then passes the batch
 * down to every child.
 */
package ru.yandex.datasync.internal;

import com.yandex.datasync.Collection;
import com.yandex.datasync.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.yandex.places.api.PlacesChangeListener;

public class FolderPlace extends BasePlace implements PlacesChangeListener {
    public FolderPlace(FolderPlace parent, SyncCallback callback, PlacesCache container,
            Collection aCollection, Record aRecord)
    {
        super(parent, callback, container, aRecord);

        this.collection = aCollection;
        this.childIds = aRecord.fieldAsList(CHILDREN);
    }

    @Override
    public void applyRecords(Set<String> recordIds) {
        // Current children by id, taken before rebuilding so existing objects are reused.
        Map<String, BasePlace> children = new HashMap<>();
        for (BasePlace child: this.children) {
            children.put(child.getRecordId(), child);
        }

        boolean mine = recordIds.contains(this.record.recordId());

        // A removed folder keeps its old children; they still receive the batch below.
        if (mine && !isRemoved()) {
            if(pruneChildren()) {
                this.fireCallback();
            }

            this.children.clear();

            // Ids that are not folders are skipped; new folders are added to the map so they get
            // the batch too.
            for (int i = 0; i < childIds.size(); i++) {
                String childId = childIds.asString(i);
                BasePlace child;
                if (children.containsKey(childId)) {
                    child = children.get(childId);
                    this.children.add(child);
                } else {
                    child = createChild(childId);
                    if (child != null) {
                        children.put(child.getRecordId(), child);
                        this.children.add(child);
                    }
                }
            }
        }

        // Children no longer listed are still in this map and get this batch once more before
        // falling away.
        for (BasePlace child: children.values()) {
            child.applyRecords(recordIds);
        }

        if (mine) {
            this.notifyListeners();
        }
    }

    /// Private

    // Drops ids of missing records and duplicate ids from the children list.
    private boolean pruneChildren() {
        // Example: ids [a, b, a, c] with c missing; a and b are kept, the second a and c are
        // deleted in place, giving [a, b] and true. i advances only when nothing was deleted.
        boolean changes = false;
        Set<String> viewed = new HashSet<>();

        int i = 0;
        while (i < childIds.size()) {
            String childId = childIds.asString(i);
            if (!collection.hasRecord(childId) || viewed.contains(childId)) {
                childIds.deleteItem(i);
                changes = true;
            } else {
                viewed.add(childId);
                ++i;
            }
        }
        
        return changes;
    }

    private BasePlace createChild(String childId) {
        Record record = collection.record(childId);

        BasePlace result = null;
        // Only records with a children field become folders; others yield null and applyRecords
        // skips them.
        if (record.hasField(CHILDREN)) {
            result = new FolderPlace(this, callback, container, collection, record);
        }
        return result;
    }

    private final Collection collection;
    private final com.yandex.datasync.List childIds;
    private final List<BasePlace> children = new ArrayList<>();
    private static final String CHILDREN = "children";
}
