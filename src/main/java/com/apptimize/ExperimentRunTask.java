package com.apptimize;

/**
 * Tells the app's run listener that an experiment ran.
 */
class ExperimentRunTask implements Runnable {
    final ExperimentManager3 this$0;
    final ExperimentRecord val$record;
    final boolean val$firstRun;

    ExperimentRunTask(ExperimentManager3 experimentManager3, ExperimentRecord record, boolean firstRun) {
        this.this$0 = experimentManager3;
        this.val$record = record;
        this.val$firstRun = firstRun;
    }

    @Override
    public void run() {
        this.this$0.notifyExperimentRun(this.val$record, this.val$firstRun);
    }
}
