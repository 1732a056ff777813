/*
 * Runs after the hooked call has returned and registers the target with the monitor of the
 * tracker's host; a target that is not a View is ignored.
 */
package com.apptimize;

import android.view.View;

/**
 * After a hooked setAdapter: watch the AdapterView.
 */
class AdapterSetHook extends MethodHook {
    final AdapterViewTracker tracker;

    AdapterSetHook(AdapterViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    void afterCall(Object target, Object[] args, Object result) {
        if (target instanceof View) {
            tracker.host.getMonitor().registerView((View) target);
        }
    }
}
