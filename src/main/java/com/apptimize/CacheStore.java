package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Holds the experiment state and keeps it in a file of the app, so that the next setup restores it. A pending
 * store (a preview) writes its file only when flushed.
 */
public class CacheStore {
    private static final String TAG = CacheStore.class.getSimpleName();

    private final AppConfig2 config;
    private final boolean pending;
    private final File file;
    private boolean loaded;
    private ExperimentState state;

    public CacheStore(EventQueue queue, AppConfig2 config, boolean pending) {
        this.config = config;
        this.pending = pending;
        this.file = new File(config.getContext().getFilesDir(),
                pending ? "experiment_state_pending.json" : "experiment_state.json");
    }

    public synchronized ExperimentState getState() {
        if (!loaded) {
            loaded = true;
            state = read();
        }
        return state;
    }

    public synchronized void setState(ExperimentState state) {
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
        if (file.exists() && !file.delete()) {
            Log2.warn(TAG, "could not delete " + file);
        }
    }

    private ExperimentState read() {
        if (!file.exists()) {
            return null;
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return ExperimentState.fromJson(new JSONObject(text), config);
        } catch (Exception e) {
            Log2.warn(TAG, "could not read the stored experiment state", e);
            config.getErrorReporter().report(ErrorType.GENERAL, e);
            return null;
        }
    }

    private void write() {
        if (state == null) {
            release();
            return;
        }
        File temp = new File(file.getPath() + ".tmp");
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(state.getAttributes().toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                throw new IOException("could not rename " + temp);
            }
        } catch (Exception e) {
            Log2.warn(TAG, "could not store the experiment state", e);
            config.getErrorReporter().report(ErrorType.GENERAL, e);
        }
    }
}
