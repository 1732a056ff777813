package com.apptimize;

/**
 * Opens the dashboard link while the app is in the foreground and drops it in the background.
 */
class ListenerCallback implements AppStateListener {
    final DashboardSession flags;

    ListenerCallback(DashboardSession flags, AccessMarker marker) {
        this.flags = flags;
    }

    @Override
    public void onAppStateChanged(boolean inBackground) {
        flags.setActive(inBackground);
    }
}
