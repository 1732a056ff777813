/*
 * For each tracker, update builds or reuses the root node from the live view and the manager's
 * current config; unlike UpdateTask, it does not reload batches first.
 */
package com.apptimize;

/**
 * Scans every tracked view tree again and applies the config to it.
 */
class ViewFlushTask implements Runnable {
    final ViewTrackingManager manager;

    ViewFlushTask(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        for (ViewTracker tracker : manager.getAllTrackers()) {
            tracker.update(manager.config);
        }
    }
}
