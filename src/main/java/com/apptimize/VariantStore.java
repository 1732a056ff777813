/*
 * Keeps two kinds of state for each variant, the time it was first seen and whether the app has
 * run it, and rewrites "variants.json" as one JSON object whenever either changes. The constructor
 * loads the file, update syncs the variants with a snapshot's ids, and enroll marks a variant as
 * run. The public methods lock the store, and save is called only from inside them, so each write
 * happens under the lock.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * When this install was first put in each variant it has now, and which of them the app has run; kept in a
 * file of the app.
 */
public class VariantStore {
    /**
     * Maps a variant id to the System.currentTimeMillis() of its first sighting.
     */
    private final Map<Long, Long> enrollmentTimes = new HashMap<>();
    private final Set<Long> participated = new HashSet<>();
    private final JsonFile file;

    public VariantStore(EventQueue queue, Environment environment) {
        this.file = new JsonFile(environment, "variants.json");
        // A null read leaves both collections empty.
        JSONObject saved = this.file.read();
        if (saved != null) {
            JSONObject times = saved.optJSONObject("enrolled");
            for (Iterator<String> ids = times.keys(); ids.hasNext(); ) {
                String id = ids.next();
                // Keys are parsed back to Long; optLong gives 0 for a value that is not a number.
                this.enrollmentTimes.put(Long.valueOf(id), times.optLong(id));
            }
            JSONArray ran = saved.optJSONArray("participated");
            for (int i = 0; i < ran.length(); i++) {
                this.participated.add(ran.optLong(i));
            }
        }
    }

    private void save() {
        JSONObject times = new JSONObject();
        for (Map.Entry<Long, Long> entry : this.enrollmentTimes.entrySet()) {
            // JSON object keys must be strings, so ids are written as decimal text and read back
            // with Long.valueOf.
            times.put(String.valueOf(entry.getKey()), entry.getValue().longValue());
        }
        JSONObject json = new JSONObject();
        json.put("enrolled", times);
        // The whole file is rewritten on each save, so it always holds the full current state.
        json.put("participated", new JSONArray(this.participated));
        this.file.write(json);
    }

    public synchronized void update(Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        Set<Long> ids = snapshot.getIds();
        // The non-short-circuit | makes both retainAll calls run, so ids missing from the snapshot
        // lose their time and their participation. Example: stored {1,2} and snapshot {2,3} drop
        // 1, add 3 with the current time, keep 2's old time, and save once.
        boolean changed = this.enrollmentTimes.keySet().retainAll(ids) | this.participated.retainAll(ids);
        for (Long id : ids) {
            if (!this.enrollmentTimes.containsKey(id)) {
                this.enrollmentTimes.put(id, System.currentTimeMillis());
                changed = true;
            }
        }
        // Nothing is written when the snapshot matches what is stored.
        if (changed) {
            save();
        }
    }

    /** Marks the variant as run; true the first time. */
    public synchronized boolean enroll(long id) {
        // Set.add is false for an id already present, so repeated calls don't rewrite the file; an
        // id with no enrollment time is still accepted, and a later update drops it if the
        // snapshot lacks it.
        boolean first = this.participated.add(id);
        if (first) {
            save();
        }
        return first;
    }

    public synchronized boolean hasParticipated(long id) {
        return this.participated.contains(id);
    }

    public synchronized Map<Long, Long> getEnrollmentTimes() {
        // A copy, so callers cannot change the stored times and can read them outside the lock.
        return new HashMap<>(this.enrollmentTimes);
    }
}
