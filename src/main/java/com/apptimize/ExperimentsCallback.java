package com.apptimize;

import java.util.List;

/**
 * Applies a set of changes once their images are ready, unless the config changed in between.
 */
class ExperimentsCallback implements Runnable {
    final ViewTrackingManager this$0;
    final Integer expectedVersion;
    final List<Batch> batches;

    ExperimentsCallback(ViewTrackingManager manager, Integer expectedVersion, List<Batch> batches) {
        this.this$0 = manager;
        this.expectedVersion = expectedVersion;
        this.batches = batches;
    }

    @Override
    public void run() {
        if (!expectedVersion.equals(this$0.config.getVersion())) {
            return;
        }
        this$0.config.setPreview(batches);
        for (ViewTracker tracker : this$0.getAllTrackers()) {
            tracker.applyConfig(this$0.config);
        }
    }
}
