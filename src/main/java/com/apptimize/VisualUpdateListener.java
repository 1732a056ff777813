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
        ViewTrackingManager.access$3900(manager, false);
    }

    @Override
    public void onReset() {
        ViewTrackingManager.access$3900(manager, false);
    }
}
