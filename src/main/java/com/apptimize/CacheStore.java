/*
 * Loads the experiment state from its JSON file the first time getState is called. setState writes
 * the state back unless the store is pending, in which case only flush writes it. A null state
 * deletes the file instead of writing it. Read and write failures are logged and reported rather
 * than thrown, and a failed read leaves the state null. All public methods are synchronized on the
 * store.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Holds the experiment state and keeps it in a file of the app, so that the next setup restores it. A pending
 * store (a preview) writes its file only when flushed.
 */
public class CacheStore {
    private static final String TAG = CacheStore.class.getSimpleName();

    private final Environment config;
    private final boolean pending;
    private final JsonFile file;
    private boolean loaded;
    private ExperimentState state;

    public CacheStore(EventQueue queue, Environment config, boolean pending) {
        this.config = config;
        this.pending = pending;
        // Pending and regular stores use different file names, so a preview never writes over the
        // live state file.
        this.file = new JsonFile(config, pending ? "experiment_state_pending.json" : "experiment_state.json");
    }

    public synchronized ExperimentState getState() {
        if (!loaded) {
            // loaded is set before the read, so an empty or failed read is not retried.
            loaded = true;
            state = read();
        }
        return state;
    }

    public synchronized void setState(ExperimentState state) {
        // Marking the state loaded stops a later getState from replacing this state with the
        // file's contents.
        this.loaded = true;
        this.state = state;
        if (!pending) {
            write();
        }
    }

    /** Writes the state to its file. */
    public synchronized void flush() {
        write();
    }

    /** Drops the file; the state stays in memory. */
    public synchronized void release() {
        file.delete();
    }

    private ExperimentState read() {
        JSONObject json = file.read();
        if (json == null) {
            return null;
        }
        try {
            return ExperimentState.fromJson(json, config);
        } catch (Exception e) {
            Log2.warn(TAG, "could not read the stored experiment state", e);
            config.getErrorReporter().report(ErrorType.GENERAL, e);
            return null;
        }
    }

    private void write() {
        // A null state means the file is deleted; release leaves the in-memory state as it is.
        if (state == null) {
            release();
            return;
        }
        try {
            file.write(state.toJson());
        } catch (Exception e) {
            Log2.warn(TAG, "could not store the experiment state", e);
            config.getErrorReporter().report(ErrorType.GENERAL, e);
        }
    }
}
