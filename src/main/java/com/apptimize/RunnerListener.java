/*
 * Forwards runner events to the engine. A state change goes to processState; a reset shuts the
 * engine down first and only then schedules a new sync.
 */
package com.apptimize;

class RunnerListener implements ExperimentListener {
    final ExperimentEngine engine;

    RunnerListener(ExperimentEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onStateChanged(boolean attributesChanged, StateChange stateChange) {
        this.engine.processState(attributesChanged, stateChange);
    }

    @Override
    public void onReset() {
        this.engine.shutdown();
        this.engine.scheduleSync();
    }
}
