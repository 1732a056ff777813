package com.apptimize;

/**
 * Reads the experiments' visual changes into the config and applies them to every tracked root;
 * with flush, the view trees are scanned again first.
 */
class UpdateTask implements Runnable {
    final ViewTrackingManager this$0;
    final boolean flush;

    UpdateTask(ViewTrackingManager manager, boolean flush) {
        this.this$0 = manager;
        this.flush = flush;
    }

    @Override
    public void run() {
        this$0.config.setBatches(this$0.uiHandler.getExperiments());
        for (ViewTracker tracker : this$0.getAllTrackers()) {
            if (flush) {
                tracker.update(this$0.config);
            } else {
                tracker.applyConfig(this$0.config);
            }
        }
    }
}
