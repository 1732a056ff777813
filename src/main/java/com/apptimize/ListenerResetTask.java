/*
 * Calls onReset on every registered experiment listener, in the order the engine's collection
 * gives.
 */
package com.apptimize;

/**
 * Tells the experiment listeners that the experiments were processed again (or stopped).
 */
class ListenerResetTask implements Runnable {
    final ExperimentEngine engine;

    ListenerResetTask(ExperimentEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        // Listeners run on whatever thread runs this task, one at a time.
        for (ExperimentListener listener : this.engine.experimentListeners) {
            listener.onReset();
        }
    }
}
