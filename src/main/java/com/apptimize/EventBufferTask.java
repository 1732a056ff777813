/*
 * Passes each Activity it receives to the sender held by the given SchedulerTask.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Sends the current Activity to the dashboard tracker.
 */
class EventBufferTask implements ActivityListener {
    final SchedulerTask task;

    EventBufferTask(SchedulerTask task) {
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        task.sender.handleActivity(activity);
    }
}
