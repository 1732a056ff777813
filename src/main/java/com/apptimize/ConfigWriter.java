/*
 * Buffers deletions, appends and key writes in memory, then hands all three to EventQueue.apply in
 * one call on commit. The buffers are then cleared, so the same writer can collect another batch.
 * count previews the result without touching the store.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A write transaction on an {@link EventQueue}. Records are deleted by identity (the objects a reader returned),
 * since two records may have the same content. Nothing changes in the store before {@link #commit()}.
 */
class ConfigWriter {
    private final EventQueue queue;
    /**
     * Backed by an IdentityHashMap, so JSONObject.equals is never consulted when adding or
     * checking members.
     */
    private final Set<JSONObject> deleted = Collections.newSetFromMap(new IdentityHashMap<JSONObject, Boolean>());
    private final List<JSONObject> appended = new ArrayList<JSONObject>();
    /**
     * A later write to the same key replaces the earlier one, so only the last value per key
     * reaches the queue.
     */
    private final Map<String, String> written = new HashMap<String, String>();

    ConfigWriter(EventQueue queue) {
        this.queue = queue;
    }

    /** Adds a record after the stored ones. */
    void append(JSONObject event) {
        appended.add(event);
    }

    /** Deletes these records. */
    void delete(List<JSONObject> events) {
        deleted.addAll(events);
    }

    /** Stores the value under the key; a null value removes the key. */
    void write(String key, String value) {
        written.put(key, value);
    }

    /** The number of records the store will hold after commit. */
    int count() {
        // Example: the queue holds 5 records, 2 of them are marked deleted and 1 is appended,
        // giving 3 + 1 = 4.
        return queue.countWithout(deleted) + appended.size();
    }

    void commit() {
        // The buffers are cleared only after apply returns; if apply throws, they keep their
        // contents.
        queue.apply(deleted, appended, written);
        deleted.clear();
        appended.clear();
        written.clear();
    }

    /** Ends the transaction; changes not committed are dropped. */
    void close() {
    }
}
