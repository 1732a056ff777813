/*
 * Bridges a finished sync to the engine. It either passes the result on or signals
 * processed-listeners directly.
 */
package com.apptimize;

/**
 * Runs when the runner has synced with the stored state: acknowledges the result, or tells the processed-listeners
 * when there is none, and then runs the step the refresh was started for.
 */
class RefreshCallback implements Runnable {
    final ExperimentEngine engine;
    final boolean changed;
    final StateChange stateChange;
    final Runnable next;

    RefreshCallback(ExperimentEngine engine, boolean changed, StateChange stateChange, Runnable next) {
        this.engine = engine;
        this.changed = changed;
        this.stateChange = stateChange;
        this.next = next;
    }

    @Override
    public void run() {
        // with a stored state the sync processed it and processState tells the processed-listeners; without one
        // there is no metadata version to acknowledge and they are told here
        if (this.engine.getState() != null) {
            this.engine.refreshFromServer(this.changed, this.stateChange);
        } else {
            this.engine.tellProcessed();
        }
        // Runs after either branch, so the step the refresh was started for always goes ahead.
        this.next.run();
    }
}
