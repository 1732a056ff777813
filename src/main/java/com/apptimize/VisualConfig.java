/*
 * Holds one process-wide visual configuration. Every accessor is synchronized on it, and each list
 * setter rebuilds the merged change list before returning, so a reader never sees changes that lag
 * behind the stored batches and preview.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The visual changes in force: those of the running experiments plus those the dashboard previews.
 * The version counts the previews, so a late preview can tell that a newer one came.
 */
final class VisualConfig {
    private static final VisualConfig instance = new VisualConfig();

    private List<Batch> batches = Collections.emptyList();
    private List<Batch> preview = Collections.emptyList();
    private List<ConfigChange> changes = Collections.emptyList();
    /**
     * Starts at 0 and rises by one on every setPreview call, including a call with null.
     */
    private Integer version = 0;
    private JSONObject styles;

    private VisualConfig() {
    }

    static VisualConfig getInstance() {
        return instance;
    }

    synchronized Integer getVersion() {
        return version;
    }

    synchronized void setBatches(List<Batch> batches) {
        // Null is stored as an empty list so collect can copy without checks.
        this.batches = batches != null ? batches : Collections.<Batch>emptyList();
        collect();
    }

    synchronized void setPreview(List<Batch> preview) {
        this.preview = preview != null ? preview : Collections.<Batch>emptyList();
        this.version = this.version + 1;
        collect();
    }

    /**
     * Running batches come first and preview batches after, and Batch.collectChanges receives that
     * order; it runs under the lock its synchronized caller holds.
     */
    private void collect() {
        List<Batch> all = new ArrayList<Batch>(batches);
        all.addAll(preview);
        changes = Batch.collectChanges(all);
    }

    synchronized List<ConfigChange> getChanges() {
        return changes;
    }

    synchronized Integer getStyleVersion() {
        // Null when no styles were set; otherwise optInt gives 0 if the object has no version
        // entry.
        return styles != null ? styles.optInt("version") : null;
    }

    synchronized void setStyles(JSONObject styles) {
        this.styles = styles;
    }
}
