/*
 * Tracks the resumed Activity's views: it gets the Activity's tracker, attaches listeners to the
 * decor view, and drops the engine events of the Activity's earlier bindings.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Tracks the views of the Activity that was resumed.
 */
class ResumeTask implements Runnable {
    final ViewTrackingManager manager;

    ResumeTask(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Activity activity = manager.dispatcher.getCurrentActivity();
        // Nothing happens when no Activity is current or shouldTrack rejects it.
        if (activity == null || !manager.shouldTrack(activity)) {
            return;
        }
        ViewTracker tracker = manager.getActivityTracker(activity);
        manager.attachListeners(tracker, activity.getWindow().getDecorView());
        manager.engine.removeEvents(manager.getActivityBindings(activity));
    }
}
