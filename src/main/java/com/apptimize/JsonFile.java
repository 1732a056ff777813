/*
 * Keeps one JSON object in a named file under the app's files directory. Reading and writing both
 * use UTF-8, so the text round-trips. Failures are logged and never thrown: read reports them as
 * null, while write and delete just return.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object kept in a file of the app.
 */
class JsonFile {
    private static final String TAG = JsonFile.class.getSimpleName();
    private final File file;

    JsonFile(Environment config, String name) {
        // The path is fixed at construction; the file itself may not exist yet.
        this.file = new File(config.getContext().getFilesDir(), name);
    }

    /** The stored object, or null when there is none or it cannot be read. */
    JSONObject read() {
        if (!this.file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(this.file)) {
            // Reads the whole stream and then parses it, so a file holding a partial write fails
            // to parse and yields null rather than a half-filled object.
            return new JSONObject(new String(CodecUtil.readStream(in), "UTF-8"));
        } catch (IOException | JSONException e) {
            Log2.warn(TAG, "Could not read " + this.file, e);
            return null;
        }
    }

    void write(JSONObject json) {
        // FileOutputStream replaces the file's old contents, so each write keeps only the latest
        // object.
        try (OutputStream out = new FileOutputStream(this.file)) {
            out.write(json.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            Log2.warn(TAG, "Could not write " + this.file, e);
        }
    }

    void delete() {
        // A missing file counts as already deleted; only a failed delete of an existing file is
        // logged.
        if (this.file.exists() && !this.file.delete()) {
            Log2.warn(TAG, "Could not delete " + this.file);
        }
    }
}
