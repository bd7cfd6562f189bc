/*
 * Part of the stand-in for the DataSync client (a native engine no registry serves): a snapshot,
 * i.e. a working copy of a LocalStore. Records change here; sync() sends the changes to the store
 * and takes in what others committed meanwhile (on a record changed on both sides the store's
 * ResolutionRule decides, the snapshot's side by default). A closed snapshot still reads but no
 * longer writes or syncs.
 */
package com.yandex.datasync;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class LocalSnapshot implements Snapshot {
    final LocalStore store;
    private long base;
    private final Map<String, Map<String, LocalRecord>> collections = new HashMap<String, Map<String, LocalRecord>>();
    private final Set<LocalRecord> dirty = new LinkedHashSet<LocalRecord>();
    private OutdatedListener outdatedListener;
    private boolean outdatedPosted = false;
    private boolean closed = false;

    LocalSnapshot(LocalStore store) {
        this.store = store;
        synchronized (store) {
            for (Map.Entry<String, Map<String, LocalStore.Stored>> collection : store.collections.entrySet()) {
                for (Map.Entry<String, LocalStore.Stored> stored : collection.getValue().entrySet()) {
                    if (!stored.getValue().deleted) {
                        LocalRecord record = new LocalRecord(collection.getKey(), stored.getKey());
                        record.fields = LocalStore.copy(stored.getValue().fields);
                        records(collection.getKey()).put(stored.getKey(), record);
                    }
                }
            }
            base = store.revision;
            store.open(this);
        }
    }

    @Override
    public Collection collection(String name) {
        return new LocalCollection(name);
    }

    @Override
    public RecordIterator sync() {
        checkOpen();
        final java.util.List<Record> changed = new ArrayList<Record>();
        synchronized (store) {
            if (store.dropped) {
                throw new IllegalStateException("database " + store.databaseId + " was deleted");
            }
            for (Map.Entry<String, Map<String, LocalStore.Stored>> collection : store.collections.entrySet()) {
                for (Map.Entry<String, LocalStore.Stored> entry : collection.getValue().entrySet()) {
                    LocalStore.Stored stored = entry.getValue();
                    if (stored.revision <= base) {
                        continue;
                    }
                    LocalRecord record = records(collection.getKey()).get(entry.getKey());
                    if (record != null && dirty.contains(record)
                            && store.rule(collection.getKey(), entry.getKey()) == ResolutionRule.LOCAL) {
                        continue;
                    }
                    if (record == null) {
                        record = new LocalRecord(collection.getKey(), entry.getKey());
                        records(collection.getKey()).put(entry.getKey(), record);
                    }
                    record.fields = LocalStore.copy(stored.fields);
                    record.deleted = stored.deleted;
                    dirty.remove(record);
                    changed.add(record);
                }
            }
            if (!dirty.isEmpty()) {
                store.commit(this, dirty);
                dirty.clear();
            }
            base = store.revision;
            outdatedPosted = false;
        }
        final Iterator<Record> iterator = changed.iterator();
        return new RecordIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Record next() {
                return iterator.next();
            }
        };
    }

    @Override
    public void close() {
        closed = true;
        store.closed(this);
    }

    @Override
    public boolean isValid() {
        return !closed;
    }

    @Override
    public void setOutdatedListener(OutdatedListener outdatedListener) {
        this.outdatedListener = outdatedListener;
        outdatedPosted = false;
        synchronized (store) {
            setOutdatedIfBehind();
        }
    }

    /** Called holding the store's lock. */
    void setOutdatedIfBehind() {
        if (base < store.revision) {
            postOutdated();
        }
    }

    /** Tells the listener once on the main looper, until the next sync. */
    void postOutdated() {
        if (outdatedListener == null || outdatedPosted || closed) {
            return;
        }
        outdatedPosted = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                OutdatedListener listener = outdatedListener;
                if (!closed && listener != null) {
                    listener.onOutdated();
                }
            }
        });
    }

    private Map<String, LocalRecord> records(String collection) {
        Map<String, LocalRecord> records = collections.get(collection);
        if (records == null) {
            records = new HashMap<String, LocalRecord>();
            collections.put(collection, records);
        }
        return records;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("snapshot of " + store.databaseId + " is closed");
        }
    }

    private final class LocalCollection implements Collection {
        private final String name;

        LocalCollection(String name) {
            this.name = name;
        }

        @Override
        public boolean hasRecord(String recordId) {
            LocalRecord record = records(name).get(recordId);
            return record != null && !record.deleted;
        }

        @Override
        public Record record(String recordId) {
            if (!hasRecord(recordId)) {
                throw new IllegalArgumentException("no record " + name + "/" + recordId);
            }
            return records(name).get(recordId);
        }

        @Override
        public Record insertRecord(String recordId) {
            checkOpen();
            LocalRecord record = records(name).get(recordId);
            if (record != null && !record.deleted) {
                throw new IllegalStateException("record " + name + "/" + recordId + " exists");
            }
            if (record == null) {
                record = new LocalRecord(name, recordId);
                records(name).put(recordId, record);
            }
            record.fields = new HashMap<String, Object>();
            record.deleted = false;
            dirty.add(record);
            return record;
        }

        @Override
        public void deleteRecord(String recordId) {
            checkOpen();
            LocalRecord record = (LocalRecord) record(recordId);
            record.deleted = true;
            dirty.add(record);
        }
    }

    final class LocalRecord implements Record {
        final String collection;
        final String id;
        Map<String, Object> fields = new HashMap<String, Object>();
        boolean deleted = false;

        LocalRecord(String collection, String id) {
            this.collection = collection;
            this.id = id;
        }

        @Override
        public String recordId() {
            return id;
        }

        @Override
        public boolean deleted() {
            return deleted;
        }

        @Override
        public boolean isValid() {
            return !closed;
        }

        @Override
        public boolean hasField(String name) {
            return fields.containsKey(name);
        }

        @Override
        public String fieldAsString(String name) {
            return (String) field(name, String.class);
        }

        @Override
        public double fieldAsDouble(String name) {
            return (Double) field(name, Double.class);
        }

        @Override
        public AbsoluteTimestamp fieldAsTimestamp(String name) {
            return (AbsoluteTimestamp) field(name, AbsoluteTimestamp.class);
        }

        @Override
        public List fieldAsList(String name) {
            field(name, ArrayList.class);
            final String listName = name;
            return new List() {
                @Override
                public int size() {
                    return items().size();
                }

                @Override
                public String asString(int index) {
                    return (String) items().get(index);
                }

                @Override
                public void deleteItem(int index) {
                    change();
                    items().remove(index);
                }

                private ArrayList<?> items() {
                    return (ArrayList<?>) field(listName, ArrayList.class);
                }
            };
        }

        @Override
        public void setField(String name, String value) {
            change();
            fields.put(name, value);
        }

        @Override
        public void setField(String name, double value) {
            change();
            fields.put(name, value);
        }

        @Override
        public void setField(String name, AbsoluteTimestamp value) {
            change();
            fields.put(name, value);
        }

        private Object field(String name, Class<?> type) {
            if (!fields.containsKey(name)) {
                throw new IllegalArgumentException("record " + collection + "/" + id + " has no field " + name);
            }
            Object value = fields.get(name);
            if (value == null ? type != String.class : !type.isInstance(value)) {
                throw new IllegalArgumentException("field " + name + " of " + collection + "/" + id
                        + " is no " + type.getSimpleName());
            }
            return value;
        }

        private void change() {
            checkOpen();
            if (deleted) {
                throw new IllegalStateException("record " + collection + "/" + id + " is deleted");
            }
            dirty.add(this);
        }
    }
}
