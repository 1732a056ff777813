package com.apptimize;

import android.app.Activity;

/**
 * Sends the current Activity to the dashboard tracker.
 */
class EventBufferTask implements ActivityListener {
    final SchedulerTask this$0;

    EventBufferTask(SchedulerTask task) {
        this.this$0 = task;
    }

    @Override
    public void onActivity(Activity activity) {
        this$0.activityTracker.handleActivity(activity);
    }
}
