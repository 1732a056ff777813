package com.apptimize;

import android.view.View;

/**
 * Hands the popup windows that the {@link WindowMonitor} sees to the manager.
 */
class SessionListener {
    final ViewTrackingManager this$0;

    SessionListener(ViewTrackingManager manager, AccessMarker marker) {
        this.this$0 = manager;
    }

    void onViewAttached(ViewKey key, View root) {
        ViewTrackingManager.access$3400(this$0, key, root);
    }

    void onViewDetached(ViewKey key) {
        ViewTrackingManager.access$3500(this$0, key);
    }
}
