/*
 * Relays activity lifecycle events to a shared ActivityTracker. Start and resume both mark the
 * activity as foreground and make it current, creation only makes it current, and pause asks the
 * tracker to keep it. Stop removes the activity from the tracker's activities set under the
 * tracker's lock, and calls markBackground once that set is empty. Destroy and save-state events
 * do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleAdapter implements ActivityLifecycleCallbacks {
    final ActivityTracker tracker;

    private ActivityLifecycleAdapter(ActivityTracker activityTracker) {
        this.tracker = activityTracker;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityTracker.markForeground(this.tracker, activity);
        this.tracker.updateCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityTracker.keepCurrentActivity(this.tracker, activity);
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
        // Start runs exactly the same steps as resume.
        this.onActivityResumed(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean isEmpty;
        synchronized (this.tracker) {
            // The check, the removal and the emptiness read share one lock, so no other thread
            // holding the tracker's lock can change the set between them. An activity that is not
            // in the set is ignored, so a repeated stop does nothing.
            if (!this.tracker.activities.contains(activity)) {
                return;
            }
            this.tracker.activities.remove(activity);
            isEmpty = this.tracker.activities.isEmpty();
        }
        if (isEmpty) {
            // markBackground runs after the lock is released. Its flag is true only when the
            // tracker reports that it is not changing configurations.
            ActivityTracker.markBackground(this.tracker, !this.tracker.isChangingConfigurations());
        }
    }

    ActivityLifecycleAdapter(ActivityTracker activityTracker, AccessMarker marker) {
        this(activityTracker);
    }
}
