/*
 * A Runnable that first reloads the config's batches from the engine's current experiments, then
 * pushes that config to every tracker the manager holds.
 */
package com.apptimize;

/**
 * Reads the experiments' visual changes into the config and applies them to every tracked root;
 * with flush, the view trees are scanned again first.
 */
class UpdateTask implements Runnable {
    final ViewTrackingManager manager;
    final boolean flush;

    UpdateTask(ViewTrackingManager manager, boolean flush) {
        this.manager = manager;
        this.flush = flush;
    }

    @Override
    public void run() {
        // The config is refreshed once, before the loop, so every tracker gets the same batches.
        manager.config.setBatches(manager.engine.getExperiments());
        for (ViewTracker tracker : manager.getAllTrackers()) {
            // With flush, update builds or reuses nodes from the live view tree; otherwise
            // applyConfig reloads only the nodes already built, so views added since then are not
            // reached.
            if (flush) {
                tracker.update(manager.config);
            } else {
                tracker.applyConfig(manager.config);
            }
        }
    }
}
