/*
 * Captures the metadata and its arguments, so the engine call can run later on any executor.
 */
package com.apptimize;

/**
 * Hands new metadata to the runner off the caller's thread.
 */
class TrackVariantTask implements Runnable {
    final ExperimentEngine engine;
    final ServerResponse response;
    final String id;
    final String sessionKey;
    final boolean force;

    TrackVariantTask(ExperimentEngine engine, ServerResponse response, String id, String sessionKey, boolean force) {
        this.engine = engine;
        this.response = response;
        this.id = id;
        this.sessionKey = sessionKey;
        this.force = force;
    }

    @Override
    public void run() {
        // The four values go to enqueueMetadata exactly as they were captured at construction.
        this.engine.enqueueMetadata(this.response, this.id, this.sessionKey, this.force);
    }
}
