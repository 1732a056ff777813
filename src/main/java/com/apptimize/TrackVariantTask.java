package com.apptimize;

/**
 * Hands new metadata to the runner off the caller's thread.
 */
class TrackVariantTask implements Runnable {
    final ExperimentManager3 this$0;
    final ServerResponse val$response;
    final String val$id;
    final String val$sessionKey;
    final boolean val$force;

    TrackVariantTask(ExperimentManager3 experimentManager3, ServerResponse response, String id, String sessionKey, boolean force) {
        this.this$0 = experimentManager3;
        this.val$response = response;
        this.val$id = id;
        this.val$sessionKey = sessionKey;
        this.val$force = force;
    }

    @Override
    public void run() {
        this.this$0.trackVariant(this.val$response, this.val$id, this.val$sessionKey, this.val$force);
    }
}
