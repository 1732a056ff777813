/*
 * Runs the tracking of one fragment-like object's view: it gets or creates the tracker, drops the
 * engine events of the object's earlier bindings, and attaches listeners to the view.
 */
package com.apptimize;

import android.view.View;

/**
 * Tracks the view of a fragment-like object.
 */
class ObjectRunnable implements Runnable {
    final ViewTrackingManager manager;
    final Object object;
    final View view;
    final Integer position;

    ObjectRunnable(ViewTrackingManager manager, Object object, View view, Integer position) {
        this.manager = manager;
        this.object = object;
        this.view = view;
        this.position = position;
    }

    @Override
    public void run() {
        Boolean visible = manager.activityVisibility.get(object);
        // A missing visibility entry counts as visible; only an explicit false skips tracking.
        if (visible != null && !visible) {
            return;
        }
        ViewTracker tracker = manager.getObjectTracker(object, view, position);
        manager.engine.removeEvents(manager.getObjectBindings(object, position));
        manager.attachListeners(tracker, view);
    }
}
