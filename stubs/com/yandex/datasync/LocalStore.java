/*
 * Part of the stand-in for the DataSync client (a native engine no registry serves): the stored
 * data of one database of one account (uid null = the anonymous one). Stores are kept per process,
 * so a restarted application finds what it wrote before. Each commit raises the revision; the
 * open snapshots that have not seen it are told they are outdated.
 */
package com.yandex.datasync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class LocalStore {
    /** A committed record: its fields (String, Double, AbsoluteTimestamp, ArrayList of String). */
    static final class Stored {
        final Map<String, Object> fields;
        final boolean deleted;
        final long revision;

        Stored(Map<String, Object> fields, boolean deleted, long revision) {
            this.fields = fields;
            this.deleted = deleted;
            this.revision = revision;
        }
    }

    private static final Map<String, LocalStore> STORES = new HashMap<String, LocalStore>();

    final String databaseId;
    final String uid;
    boolean dropped = false;
    long revision = 0;
    final Map<String, Map<String, Stored>> collections = new HashMap<String, Map<String, Stored>>();
    private final Map<String, ResolutionRule> rules = new HashMap<String, ResolutionRule>();
    private final Set<LocalSnapshot> snapshots = new HashSet<LocalSnapshot>();

    private LocalStore(String databaseId, String uid) {
        this.databaseId = databaseId;
        this.uid = uid;
    }

    private static String key(String databaseId, String uid) {
        return (uid == null ? "" : uid) + "/" + databaseId;
    }

    static synchronized LocalStore get(String databaseId, String uid) {
        String key = key(databaseId, uid);
        LocalStore store = STORES.get(key);
        if (store == null) {
            store = new LocalStore(databaseId, uid);
            STORES.put(key, store);
        }
        return store;
    }

    /** Deletes the database; handles still on it get an OutdatedError until they reset. */
    static synchronized boolean drop(String databaseId, String uid) {
        LocalStore store = STORES.remove(key(databaseId, uid));
        if (store == null) {
            return false;
        }
        synchronized (store) {
            store.dropped = true;
        }
        return true;
    }

    static synchronized java.util.List<String> databaseIds(String uid) {
        java.util.List<String> result = new ArrayList<String>();
        for (LocalStore store : STORES.values()) {
            if (uid == null ? store.uid == null : uid.equals(store.uid)) {
                result.add(store.databaseId);
            }
        }
        return result;
    }

    static Map<String, Object> copy(Map<String, Object> fields) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = field.getValue();
            if (value instanceof ArrayList) {
                value = new ArrayList<Object>((ArrayList<?>) value);
            }
            result.put(field.getKey(), value);
        }
        return result;
    }

    synchronized void open(LocalSnapshot snapshot) {
        snapshots.add(snapshot);
    }

    synchronized void closed(LocalSnapshot snapshot) {
        snapshots.remove(snapshot);
    }

    synchronized void setRule(String collection, String record, ResolutionRule rule) {
        rules.put(collection + "/" + record, rule);
    }

    synchronized ResolutionRule rule(String collection, String record) {
        ResolutionRule rule = rules.get(collection + "/" + record);
        return rule == null ? ResolutionRule.LOCAL : rule;
    }

    /** Stores the changed records of a snapshot as one new revision. */
    synchronized void commit(LocalSnapshot from, java.util.Collection<LocalSnapshot.LocalRecord> changed) {
        revision++;
        for (LocalSnapshot.LocalRecord record : changed) {
            Map<String, Stored> collection = collections.get(record.collection);
            if (collection == null) {
                collection = new HashMap<String, Stored>();
                collections.put(record.collection, collection);
            }
            collection.put(record.id, new Stored(copy(record.fields), record.deleted, revision));
        }
        for (LocalSnapshot snapshot : new ArrayList<LocalSnapshot>(snapshots)) {
            if (snapshot != from) {
                snapshot.postOutdated();
            }
        }
    }
}
