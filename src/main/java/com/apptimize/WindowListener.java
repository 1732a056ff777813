/*
 * Forwards window events keyed by ViewKey straight to the ViewTrackingManager: an attached root is
 * tracked, and a detached key is reported to it.
 */
package com.apptimize;

import android.view.View;

/**
 * Hands the popup windows that the {@link WindowMonitor} sees to the manager.
 */
class WindowListener {
    final ViewTrackingManager manager;

    WindowListener(ViewTrackingManager manager, AccessMarker marker) {
        this.manager = manager;
    }

    void onViewAttached(ViewKey key, View root) {
        manager.trackView(key, root);
    }

    void onViewDetached(ViewKey key) {
        manager.onViewDetached(key);
    }
}
