/*
 * Runs after a hooked adapter-view method returns and registers the view it produced with the
 * tracker host's monitor.
 */
package com.apptimize;

import android.view.View;

/**
 * After a hooked AdapterView layout method: watch the child view it made.
 */
class LayoutMethodHook extends MethodHook {
    final AdapterViewTracker tracker;

    LayoutMethodHook(AdapterViewTracker tracker, AccessMarker marker) {
        this.tracker = tracker;
    }

    @Override
    void afterCall(Object target, Object[] args, Object result) {
        // A null or non-View result fails instanceof and is ignored.
        if (result instanceof View) {
            tracker.host.getMonitor().registerView((View) result);
        }
    }
}
