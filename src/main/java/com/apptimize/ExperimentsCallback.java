/*
 * Sets the given change sets as the manager's config preview and pushes that config to every view
 * tracker. It does so only if the config version still equals the one captured at construction.
 */
package com.apptimize;

import java.util.List;

/**
 * Applies a set of changes once their images are ready, unless the config changed in between.
 */
class ExperimentsCallback implements Runnable {
    final ViewTrackingManager manager;
    final Integer expectedVersion;
    final List<Batch> batches;

    ExperimentsCallback(ViewTrackingManager manager, Integer expectedVersion, List<Batch> batches) {
        this.manager = manager;
        this.expectedVersion = expectedVersion;
        this.batches = batches;
    }

    @Override
    public void run() {
        // A different version means the config has moved on while this callback waited, so these
        // batches are dropped and no tracker is touched.
        if (!expectedVersion.equals(manager.config.getVersion())) {
            return;
        }
        manager.config.setPreview(batches);
        for (ViewTracker tracker : manager.getAllTrackers()) {
            tracker.applyConfig(manager.config);
        }
    }
}
