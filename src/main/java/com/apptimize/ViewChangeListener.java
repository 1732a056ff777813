package com.apptimize;

/**
 * A hooked view call changed the views: rescan them.
 */
class ViewChangeListener implements UiListener {
    final ViewTrackingManager this$0;

    ViewChangeListener(ViewTrackingManager manager, AccessMarker marker) {
        this.this$0 = manager;
    }

    @Override
    public void onChange() {
        this$0.scheduleFlush();
    }
}
