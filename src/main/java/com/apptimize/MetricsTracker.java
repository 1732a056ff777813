/*
 * Keeps one install's participation results, metric values and enrolled experiment ids in memory
 * and mirrors them into metrics.json. Every accepted change raises revision by one and rewrites
 * the whole file through save. markUploaded records the highest revision acknowledged so far. All
 * public methods synchronize on the tracker, so save and getCurrentChange see one consistent
 * snapshot. After shutdown, result, metric and enrollment changes are dropped without touching the
 * revision or the file.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The participation results and metric values of this install. Each change raises the revision, which is
 * compared with the last revision uploaded. They are kept in a file of the app.
 */
public class MetricsTracker {
    private static final String TAG = MetricsTracker.class.getSimpleName();
    /**
     * Replaced as a whole by setRange or by the loaded results, never edited in place;
     * getCurrentChange passes these same references on.
     */
    private Map<Long, Experiment> entries = new HashMap<>();
    private List<Experiment> items = new ArrayList<>();
    private final Map<String, Double> metrics = new HashMap<>();
    private final Set<Long> enrolledIds = new HashSet<>();
    /**
     * Starts at 0 and rises by one per accepted change, so an install with no saved file stays at
     * 0 until its first change.
     */
    private long revision = 0L;
    /**
     * The highest revision reported as uploaded; markUploaded never lets it move backwards.
     */
    private long uploadedVersion = 0L;
    private boolean shutdown = false;
    private final JsonFile file;

    public MetricsTracker(EventQueue queue, Environment environment) {
        this.file = new JsonFile(environment, "metrics.json");
        JSONObject saved = this.file.read();
        // No saved file: keep the empty state and revision 0.
        if (saved == null) {
            return;
        }
        this.revision = saved.getLong("revision");
        this.uploadedVersion = saved.getLong("uploadedVersion");
        JSONObject metrics = saved.getJSONObject("metrics");
        for (Iterator<String> it = metrics.keys(); it.hasNext(); ) {
            String name = it.next();
            this.metrics.put(name, metrics.getDouble(name));
        }
        JSONArray ids = saved.getJSONArray("enrolledIds");
        for (int i = 0; i < ids.length(); i++) {
            this.enrolledIds.add(ids.getLong(i));
        }
        // Only a failure to parse the results is caught; the tracker then keeps empty results
        // alongside the revision, metrics and ids already read above.
        try {
            StateChange results = StateChange.fromJson(saved.getJSONObject("results"), environment);
            this.entries = results.getEntries();
            this.items = results.getItems();
        } catch (JSONException e) {
            Log2.warn(TAG, "Could not read the participation results", e);
        }
    }

    /**
     * Writes the full state each time rather than a delta, so the file matches memory right after
     * every change. Only synchronized methods call it.
     */
    private void save() {
        JSONObject json = new JSONObject();
        json.put("results", getCurrentChange().toJson());
        json.put("revision", this.revision);
        json.put("uploadedVersion", this.uploadedVersion);
        json.put("metrics", new JSONObject(this.metrics));
        json.put("enrolledIds", new JSONArray(this.enrolledIds));
        this.file.write(json);
    }

    public synchronized StateChange getCurrentChange() {
        return new StateChange(this.entries, this.items, this.revision);
    }

    public synchronized long getUploadedVersion() {
        return this.uploadedVersion;
    }

    public synchronized void setRange(Map<Long, Experiment> entries, List<Experiment> items) {
        if (this.shutdown) {
            return;
        }
        this.entries = entries;
        this.items = items;
        this.revision++;
        save();
    }

    /**
     * Adds to the stored value and treats a missing metric as 0. With 2.5 stored,
     * incrementMetric(name, 1) stores 3.5; with nothing stored it stores 1. It goes through
     * setMetric, so the shutdown check and the revision bump still apply.
     */
    public synchronized void incrementMetric(String name, double value) {
        Double current = this.metrics.get(name);
        setMetric(name, current == null ? value : current + value);
    }

    public synchronized void setMetric(String name, double value) {
        if (this.shutdown) {
            return;
        }
        this.metrics.put(name, value);
        this.revision++;
        save();
    }

    public synchronized void markEnrolled(long experimentId) {
        // Set.add returns false for an id already present, so marking the same experiment twice
        // changes neither the revision nor the file.
        if (!this.shutdown && this.enrolledIds.add(experimentId)) {
            this.revision++;
            save();
        }
    }

    public synchronized void markUploaded(StateChange change) {
        // Math.max keeps the value from going back when an older change is acknowledged late: with
        // 7 recorded, a change of revision 5 leaves 7. Unlike the other mutators, this does not
        // check shutdown.
        this.uploadedVersion = Math.max(this.uploadedVersion, change.getRevision());
        save();
    }

    public synchronized void shutdown() {
        this.shutdown = true;
    }
}
