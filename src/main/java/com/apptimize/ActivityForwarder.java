package com.apptimize;

import android.app.Activity;

class ActivityForwarder implements ActivityListener {

    final ActivityTracker2 tracker;

    ActivityForwarder(ActivityTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivity(Activity activity) {
        tracker.handleActivity(activity);
    }

}
