package com.apptimize;

/**
 * Saves the stored state with the current timer.
 */
class SaveTask implements Runnable {
    final ExperimentManager3 this$0;

    SaveTask(ExperimentManager3 experimentManager3) {
        this.this$0 = experimentManager3;
    }

    @Override
    public void run() {
        this.this$0.persistUser();
    }
}
