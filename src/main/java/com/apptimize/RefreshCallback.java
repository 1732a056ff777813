package com.apptimize;

/**
 * Runs when the runner has synced with the stored state: acknowledges the result, or tells the processed-listeners
 * when there is none, and then runs the step the refresh was started for.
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
        // with a stored state the sync processed it and processState tells the processed-listeners; without one
        // there is no metadata version to acknowledge and they are told here
        if (this.this$0.getState() != null) {
            this.this$0.refreshFromServer(this.val$changed, this.val$stateChange);
        } else {
            this.this$0.tellProcessed();
        }
        this.val$next.run();
    }
}
