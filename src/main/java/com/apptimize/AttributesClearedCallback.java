/*
 * Runnable whose run only writes a debug message under ExperimentEngine.TAG after a clear; it
 * holds the engine it was given.
 */
package com.apptimize;

/**
 * Runs after the experiments were run again because a scope of attributes was cleared.
 */
class AttributesClearedCallback implements Runnable {
    final ExperimentEngine engine;

    AttributesClearedCallback(ExperimentEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        Log2.debug(ExperimentEngine.TAG, "Experiments run again after attributes were cleared");
    }
}
