package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The participation results and metric values of this install. Each change raises the revision, which is
 * compared with the last revision uploaded.
 */
public class MetricsTracker {
    private Map<Long, Experiment> entries = new HashMap<>();
    private List<Experiment> items = new ArrayList<>();
    private final Map<String, Double> metrics = new HashMap<>();
    private final Set<Long> enrolledIds = new HashSet<>();
    private long revision = 0L;
    private long uploadedVersion = 0L;
    private boolean shutdown = false;

    public MetricsTracker(EventQueue queue, AppConfig2 environment) {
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
    }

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
    }

    public synchronized void markEnrolled(long experimentId) {
        if (!this.shutdown && this.enrolledIds.add(experimentId)) {
            this.revision++;
        }
    }

    public synchronized void markUploaded(StateChange change) {
        this.uploadedVersion = Math.max(this.uploadedVersion, change.getRevision());
    }

    public synchronized void shutdown() {
        this.shutdown = true;
    }
}
