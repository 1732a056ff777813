package com.apptimize;

/**
 * Re-applies the visual changes when the experiments change or are reset.
 */
class VisualUpdateListener implements ExperimentListener {
    final ViewTrackingManager this$0;

    VisualUpdateListener(ViewTrackingManager manager, AccessMarker marker) {
        this.this$0 = manager;
    }

    @Override
    public void onStateChanged(boolean changed, StateChange change) {
        ViewTrackingManager.access$3900(this$0, false);
    }

    @Override
    public void onReset() {
        ViewTrackingManager.access$3900(this$0, false);
    }
}
