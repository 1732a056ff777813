package com.apptimize;

/**
 * Runs when the runner has synced with the stored state: acknowledges the result, tells the processed-listeners
 * and then runs the step the refresh was started for.
 */
class RefreshCallback implements Runnable {
    final ExperimentManager3 this$0;
    final boolean val$changed;
    final StateChange val$stateChange;
    final Runnable val$next;

    RefreshCallback(ExperimentManager3 experimentManager3, boolean changed, StateChange stateChange, Runnable next) {
        this.this$0 = experimentManager3;
        this.val$changed = changed;
        this.val$stateChange = stateChange;
        this.val$next = next;
    }

    @Override
    public void run() {
        // without a stored state there is no metadata version to acknowledge
        if (this.this$0.getState() != null) {
            this.this$0.refreshFromServer(this.val$changed, this.val$stateChange);
        }
        for (Apptimize.OnExperimentsProcessedListener listener : this.this$0.processedListeners) {
            listener.onExperimentsProcessed();
        }
        this.val$next.run();
    }
}
