package com.apptimize;

import android.view.View;

/**
 * Hands the popup windows that the {@link WindowMonitor} sees to the manager.
 */
class SessionListener {
    final ViewTrackingManager manager;

    SessionListener(ViewTrackingManager manager, AccessMarker marker) {
        this.manager = manager;
    }

    void onViewAttached(ViewKey key, View root) {
        ViewTrackingManager.access$3400(manager, key, root);
    }

    void onViewDetached(ViewKey key) {
        ViewTrackingManager.access$3500(manager, key);
    }
}
