package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupListener implements ActivityListener {
    final PopupRecord popup;
    final View root;
    final ViewTrackingManager manager;

    PopupListener(ViewTrackingManager manager, PopupRecord popup, View root) {
        this.manager = manager;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void onActivity(Activity activity) {
        CodeBlockTracker tracker;
        if (manager.shouldTrack(activity)) {
            tracker = manager.getViewTracker(activity, popup, root);
            manager.uiHandler.post(tracker.getBindings());
            manager.trackView(manager.getViewTracker(activity, popup, root), root);
            if (EventBuffer.guard == 0) {
                return;
            }
        }
        manager.uiHandler.post(manager.getViewBindings(activity, popup));
        manager.trackView(null, root);
    }
}
