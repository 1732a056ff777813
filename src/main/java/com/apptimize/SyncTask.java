package com.apptimize;

/**
 * Tells the experiment listeners that the experiments were processed again (or stopped).
 */
class SyncTask implements Runnable {
    final ExperimentManager3 this$0;

    SyncTask(ExperimentManager3 experimentManager3) {
        this.this$0 = experimentManager3;
    }

    @Override
    public void run() {
        for (ExperimentListener listener : this.this$0.experimentListeners) {
            listener.onReset();
        }
    }
}
