package com.apptimize;

import android.app.Activity;

class ActivityLifecycleAdapter implements ActivityLifecycleCallbacks {
    final ActivityTracker this$0;

    private ActivityLifecycleAdapter(ActivityTracker activityTracker) {
        this.this$0 = activityTracker;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityTracker.access$200(this.this$0, activity);
        this.this$0.updateCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityTracker.access$400(this.this$0, activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        this.this$0.updateCurrentActivity(activity);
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
        synchronized (this.this$0) {
            if (!this.this$0.activities.contains(activity)) {
                return;
            }
            this.this$0.activities.remove(activity);
            isEmpty = this.this$0.activities.isEmpty();
        }
        if (isEmpty) {
            ActivityTracker.access$700(this.this$0, !this.this$0.isActive());
        }
    }

    ActivityLifecycleAdapter(ActivityTracker activityTracker, AccessMarker lifecycleHelper) {
        this(activityTracker);
    }
}
