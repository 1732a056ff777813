package com.apptimize;

import android.view.View;

/**
 * Tracks the view of a fragment-like object.
 */
class ObjectRunnable implements Runnable {
    final ViewTrackingManager this$0;
    final Object object;
    final View view;
    final Integer position;

    ObjectRunnable(ViewTrackingManager manager, Object object, View view, Integer position) {
        this.this$0 = manager;
        this.object = object;
        this.view = view;
        this.position = position;
    }

    @Override
    public void run() {
        Boolean visible = this$0.activityVisibility.get(object);
        if (visible != null && !visible) {
            return;
        }
        ViewTracker tracker = ViewTrackingManager.access$2100(this$0, object, view, position);
        this$0.uiHandler.removeEvents(ViewTrackingManager.access$2200(this$0, object, position));
        ViewTrackingManager.access$1600(this$0, tracker, view);
    }
}
