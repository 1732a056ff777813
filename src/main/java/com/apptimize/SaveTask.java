/*
 * Runnable that asks the engine to persist its time by calling persistTime.
 */
package com.apptimize;

/**
 * Saves the stored state with the current timer.
 */
class SaveTask implements Runnable {
    final ExperimentEngine engine;

    SaveTask(ExperimentEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        this.engine.persistTime();
    }
}
