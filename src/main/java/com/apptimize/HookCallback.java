package com.apptimize;

/**
 * Counts this process in while the app is in the foreground and out while it is in the background.
 */
class HookCallback implements AppStateListener {
    final ExperimentManager3 this$0;

    HookCallback(ExperimentManager3 experimentManager3) {
        this.this$0 = experimentManager3;
    }

    @Override
    public void onAppStateChanged(boolean inBackground) {
        this.this$0.updatePendingCount(inBackground ? -1 : 1);
    }
}
