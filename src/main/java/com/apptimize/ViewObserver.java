/*
 * Forwards each event name that is not null to the manager's engine; a null, which
 * ViewChange.getEvent returns, is dropped.
 */
package com.apptimize;

/**
 * Passes the goal events of views on to the experiment manager.
 */
class ViewObserver implements EventTracker {
    final ViewTrackingManager manager;

    ViewObserver(ViewTrackingManager manager) {
        this.manager = manager;
    }

    @Override
    public void track(String event) {
        if (event != null) {
            manager.engine.trackEvent(event);
        }
    }
}
