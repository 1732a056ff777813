/*
 * Mirrors the platform's lifecycle callbacks without their Bundle arguments. Callbacks registered
 * with ActivityTracker receive each step after the tracker's own adapter has handled it.
 */
package com.apptimize;

import android.app.Activity;

/**
 * The lifecycle steps of the app's Activities, as {@link ActivityTracker} passes them on.
 */
interface ActivityLifecycleCallbacks {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
