/*
 * Each onChange asks the manager to schedule a flush; the listener keeps no state of its own.
 */
package com.apptimize;

/**
 * A hooked view call changed the views: rescan them.
 */
class ViewChangeListener implements UiListener {
    final ViewTrackingManager manager;

    ViewChangeListener(ViewTrackingManager manager, AccessMarker marker) {
        this.manager = manager;
    }

    @Override
    public void onChange() {
        manager.scheduleFlush();
    }
}
