/*
 * Passes each activity it is told about straight on to the screenshot sender it was given at
 * construction.
 */
package com.apptimize;

import android.app.Activity;

class ActivityForwarder implements ActivityListener {

    final ScreenshotSender tracker;

    ActivityForwarder(ScreenshotSender tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivity(Activity activity) {
        tracker.handleActivity(activity);
    }

}
