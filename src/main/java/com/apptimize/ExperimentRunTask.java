/*
 * Carries an engine, a record and a first-run flag to whatever thread runs it; run then passes the
 * record and the flag to the engine's run notification.
 */
package com.apptimize;

/**
 * Tells the app's run listener that an experiment ran.
 */
class ExperimentRunTask implements Runnable {
    final ExperimentEngine engine;
    final ExperimentRecord record;
    final boolean firstRun;

    ExperimentRunTask(ExperimentEngine engine, ExperimentRecord record, boolean firstRun) {
        this.engine = engine;
        this.record = record;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        this.engine.notifyExperimentRun(this.record, this.firstRun);
    }
}
