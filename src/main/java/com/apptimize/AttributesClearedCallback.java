package com.apptimize;

/**
 * Runs after the experiments were run again because a scope of attributes was cleared.
 */
class AttributesClearedCallback implements Runnable {
    final ExperimentManager3 this$0;

    AttributesClearedCallback(ExperimentManager3 experimentManager3) {
        this.this$0 = experimentManager3;
    }

    @Override
    public void run() {
        Log2.debug(ExperimentManager3.TAG, "Experiments run again after attributes were cleared");
    }
}
