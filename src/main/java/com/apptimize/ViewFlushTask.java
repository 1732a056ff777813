package com.apptimize;

/**
 * Scans every tracked view tree again and applies the config to it.
 */
class ViewFlushTask implements Runnable {
    final ViewTrackingManager this$0;

    ViewFlushTask(ViewTrackingManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void run() {
        for (ViewTracker tracker : this$0.getAllTrackers()) {
            tracker.update(this$0.config);
        }
    }
}
