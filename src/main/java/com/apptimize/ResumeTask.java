package com.apptimize;

import android.app.Activity;

/**
 * Tracks the views of the Activity that was resumed.
 */
class ResumeTask implements Runnable {
    final ViewTrackingManager this$0;

    ResumeTask(ViewTrackingManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void run() {
        Activity activity = this$0.dispatcher.getCurrentActivity();
        if (activity == null || !this$0.shouldTrack(activity)) {
            return;
        }
        ViewTracker tracker = ViewTrackingManager.access$1500(this$0, activity);
        ViewTrackingManager.access$1600(this$0, tracker, activity.getWindow().getDecorView());
        this$0.uiHandler.removeEvents(this$0.getActivityBindings(activity));
    }
}
