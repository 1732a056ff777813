/*
 * Activity callback that refreshes view tracking for a popup's root view. It removes the popup's
 * old event bindings from the engine before it attaches listeners.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupListener implements ActivityListener {
    final ViewKey popup;
    final View root;
    final ViewTrackingManager manager;

    PopupListener(ViewTrackingManager manager, ViewKey popup, View root) {
        this.manager = manager;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void onActivity(Activity activity) {
        ViewTracker tracker;
        // For a tracked activity, listeners are attached with this popup's tracker. For an
        // untracked one, the same bindings are removed and null is passed as the tracker.
        if (manager.shouldTrack(activity)) {
            tracker = manager.getViewTracker(activity, popup, root);
            manager.engine.removeEvents(manager.getViewBindings(activity, popup));
            manager.attachListeners(manager.getViewTracker(activity, popup, root), root);
            if (EventBuffer.guard == 0) {
                return;
            }
        }
        manager.engine.removeEvents(manager.getViewBindings(activity, popup));
        manager.attachListeners(null, root);
    }
}
