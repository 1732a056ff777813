/*
 * Declares one callback per lifecycle step of a tracked object, which is passed untyped;
 * onObjectView also gets the object's View, and recordVisibility gets its Activity.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Lifecycle of fragment-like objects; it is fed only by method hooks.
 */
interface TrackerListener {
    void recordVisibility(Object trackedObject, Activity activity);

    void onObjectStopped(Object trackedObject);

    void onObjectStarted(Object trackedObject);

    void onObjectView(Object trackedObject, View view);

    void onObjectCreated(Object trackedObject);
}
