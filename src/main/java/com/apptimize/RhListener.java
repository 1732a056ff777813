package com.apptimize;

class RhListener implements ExperimentListener {
    final ExperimentManager3 this$0;

    RhListener(ExperimentManager3 experimentManager3) {
        this.this$0 = experimentManager3;
    }

    @Override
    public void onStateChanged(boolean appBackgrounded, StateChange stateChange) {
        this.this$0.processState(appBackgrounded, stateChange);
    }

    @Override
    public void onReset() {
        this.this$0.shutdown();
        this.this$0.scheduleSync();
    }
}
