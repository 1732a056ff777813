package com.apptimize;

import android.app.Activity;

class ActivityLifecycleAdapter implements ActivityLifecycleCallbacks {
    final ActivityTracker tracker;

    private ActivityLifecycleAdapter(ActivityTracker activityTracker) {
        this.tracker = activityTracker;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityTracker.access$200(this.tracker, activity);
        this.tracker.updateCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityTracker.access$400(this.tracker, activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        this.tracker.updateCurrentActivity(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {}
    @Override
    public void onActivitySaveInstanceState(Activity activity) {}

    @Override
    public void onActivityStarted(Activity activity) {
        this.onActivityResumed(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean isEmpty;
        synchronized (this.tracker) {
            if (!this.tracker.activities.contains(activity)) {
                return;
            }
            this.tracker.activities.remove(activity);
            isEmpty = this.tracker.activities.isEmpty();
        }
        if (isEmpty) {
            ActivityTracker.access$700(this.tracker, !this.tracker.isActive());
        }
    }

    ActivityLifecycleAdapter(ActivityTracker activityTracker, AccessMarker lifecycleHelper) {
        this(activityTracker);
    }
}
