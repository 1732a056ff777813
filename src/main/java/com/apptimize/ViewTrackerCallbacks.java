/*
 * Forwards tracker callbacks about a tracked object to a ViewTrackingManager. Creation events do
 * nothing, and view events are passed on only when a view is present, together with the object's
 * index from the core's monitor.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class ViewTrackerCallbacks implements TrackerListener {
    final ViewTrackingManager manager;

    private ViewTrackerCallbacks(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void recordVisibility(Object trackedObject, Activity activity) {
        this.manager.recordVisibility(trackedObject, activity);
    }

    @Override
    public void onObjectStopped(Object trackedObject) {
        this.manager.onObjectStopped(trackedObject);
    }

    @Override
    public void onObjectStarted(Object trackedObject) {
        this.manager.onObjectStarted(trackedObject);
    }

    @Override
    public void onObjectView(Object trackedObject, View view) {
        // A null view is dropped. Otherwise the object's index is looked up in the monitor reached
        // through the manager's core and passed on with the view.
        if (view != null) {
            this.manager.trackObject(trackedObject, view, this.manager.core.getMonitor().getIndex(trackedObject));
        }
    }

    @Override
    public void onObjectCreated(Object trackedObject) {
    }

    /**
     * Package-visible constructor that delegates to the private one with the same manager.
     */
    ViewTrackerCallbacks(ViewTrackingManager manager, AccessMarker marker) {
        this(manager);
    }
}
