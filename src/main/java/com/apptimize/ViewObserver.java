package com.apptimize;

/**
 * Passes the goal events of views on to the experiment manager.
 */
class ViewObserver implements EventTracker {
    final ViewTrackingManager this$0;

    ViewObserver(ViewTrackingManager manager) {
        this.this$0 = manager;
    }

    @Override
    public void track(String event) {
        if (event != null) {
            this$0.uiHandler.trackEvent(event);
        }
    }
}
