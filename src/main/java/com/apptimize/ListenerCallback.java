/*
 * Passes each change between foreground and background straight to the dashboard session, as a
 * single flag.
 */
package com.apptimize;

/**
 * Opens the dashboard link while the app is in the foreground and drops it in the background.
 */
class ListenerCallback implements AppStateListener {
    final DashboardSession session;

    ListenerCallback(DashboardSession session, AccessMarker marker) {
        this.session = session;
    }

    @Override
    public void onAppStateChanged(boolean inBackground) {
        session.setInBackground(inBackground);
    }
}
