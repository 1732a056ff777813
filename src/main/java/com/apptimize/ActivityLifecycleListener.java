/*
 * Adapts Android activity lifecycle callbacks for a ViewTrackingManager: only stop, resume and
 * pause events are passed on, each with the same Activity, while the other callbacks do nothing.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleListener implements ActivityLifecycleCallbacks {
    /**
     * Receiver of every forwarded event; fixed at construction.
     */
    final ViewTrackingManager owner;

    private ActivityLifecycleListener(ViewTrackingManager owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        owner.onActivityStopped(activity);
    }

    @Override
    public void onActivityCreated(final Activity activity) {

    }

    @Override
    public void onActivityStarted(final Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        owner.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        owner.onActivityPaused(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Builds the listener through the private constructor, so the owner is the only state it
     * keeps.
     */
    ActivityLifecycleListener(ViewTrackingManager owner, AccessMarker marker) {
        this(owner);
    }
}
