/*
 * Bridges experiment events to view tracking: a state change, whatever its flag or content, and a
 * reset both just ask the manager to schedule an update, passing false.
 */
package com.apptimize;

/**
 * Re-applies the visual changes when the experiments change or are reset.
 */
class VisualUpdateListener implements ExperimentListener {
    final ViewTrackingManager manager;

    VisualUpdateListener(ViewTrackingManager manager, AccessMarker marker) {
        this.manager = manager;
    }

    @Override
    public void onStateChanged(boolean changed, StateChange change) {
        manager.scheduleUpdate(false);
    }

    @Override
    public void onReset() {
        manager.scheduleUpdate(false);
    }
}
