/*
 * Runnable whose run only writes a debug message under ExperimentEngine.TAG; it holds the engine
 * it was given.
 */
package com.apptimize;

/**
 * Runs after the experiments were run again because attributes changed.
 */
class AttributesChangedCallback implements Runnable {
    final ExperimentEngine engine;

    AttributesChangedCallback(ExperimentEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        Log2.debug(ExperimentEngine.TAG, "Experiments run again after attributes changed");
    }
}
