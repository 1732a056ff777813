/*
 * Forwards app state changes to the engine as a change in the pending count: plus one on entering
 * the foreground, minus one on entering the background.
 */
package com.apptimize;

/**
 * Counts this process in while the app is in the foreground and out while it is in the background.
 */
class HookCallback implements AppStateListener {
    final ExperimentEngine engine;

    HookCallback(ExperimentEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onAppStateChanged(boolean inBackground) {
        this.engine.updatePendingCount(inBackground ? -1 : 1);
    }
}
