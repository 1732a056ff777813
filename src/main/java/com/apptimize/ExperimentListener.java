package com.apptimize;

/**
 * Hears from the experiment runner.
 */
public interface ExperimentListener {
    /** New results of an assignment run. */
    void onStateChanged(boolean attributesChanged, StateChange stateChange);

    /** A state update arrived from another process. */
    void onReset();
}
