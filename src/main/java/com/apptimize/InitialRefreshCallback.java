/*
 * Runs once the first sync at start is done and asks the engine's event dispatcher to schedule an
 * upload of the events kept earlier.
 */
package com.apptimize;

/**
 * Runs after the first sync at start: the events kept from earlier sessions are due for upload.
 */
class InitialRefreshCallback implements Runnable {
    final ExperimentEngine engine;

    InitialRefreshCallback(ExperimentEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        this.engine.eventDispatcher.scheduleDispatch();
    }
}
