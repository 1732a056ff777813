package com.apptimize;

class RhListener implements ExperimentListener {
    final ExperimentEngine engine;

    RhListener(ExperimentEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onStateChanged(boolean appBackgrounded, StateChange stateChange) {
        this.engine.processState(appBackgrounded, stateChange);
    }

    @Override
    public void onReset() {
        this.engine.shutdown();
        this.engine.scheduleSync();
    }
}
