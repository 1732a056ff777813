/*
 * Keeps records and key-value strings in memory, loads them from the file at construction and
 * writes them back through Buffer. Readers get copies taken under the lock. Writers hand their
 * deletions, appends and values to apply, which changes memory at once and queues at most one file
 * write on the executor, so several commits made before that write runs are saved by a single
 * flush.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the library's stores, kept in a file of the app (see {@link StorageFactory}): an ordered list of records
 * (JSON objects; the event log) and string values by key (for any part that keeps its state here).
 * <p>
 * Use: {@code open().openReader()} gives a snapshot ({@code read(key)}, {@code getLast()}, {@code count()},
 * {@code getAll()}, then {@code finish()} and {@code close()}); {@code open().openWriter()} gives a transaction
 * ({@code append(record)}, {@code delete(records)}, {@code write(key, value)}; {@code commit()}, then
 * {@code close()}). A commit changes the store at once and reaches the file soon after, on the store's executor;
 * {@code getBuffer().flush()} writes the file now.
 */
public class EventQueue implements ConfigSource {
    private static final String TAG = EventQueue.class.getSimpleName();

    private final File file;
    private final Executor executor;
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private final Map<String, String> values = new HashMap<String, String>();
    private final Buffer buffer = new Buffer();
    private boolean dirty;
    /**
     * True while a flush is queued on the executor; apply queues another flush only when this is
     * false.
     */
    private boolean scheduled;

    EventQueue(File file, Executor executor) {
        this.file = file;
        this.executor = executor;
        load();
    }

    public ConfigSource open() {
        return this;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    @Override
    public synchronized ConfigReader openReader() {
        // The list and map are copied, so the snapshot does not change with later commits, but the
        // JSONObject records in it are the same objects as those in the store.
        return new ConfigReader(new HashMap<String, String>(values), new ArrayList<JSONObject>(events));
    }

    @Override
    public ConfigWriter openWriter() {
        return new ConfigWriter(this);
    }

    /**
     * Counts how many records the store would hold after removing the given ones, without changing
     * the store.
     */
    synchronized int countWithout(Set<JSONObject> deleted) {
        int count = 0;
        for (JSONObject event : events) {
            if (!deleted.contains(event)) {
                count++;
            }
        }
        return count;
    }

    synchronized void apply(Set<JSONObject> deleted, List<JSONObject> appended, Map<String, String> written) {
        // Deletions are matched by the set's contains against the stored objects, which readers
        // hand out unchanged; deleting runs before appending, so a record appended in the same
        // commit is never removed by it.
        for (Iterator<JSONObject> it = events.iterator(); it.hasNext(); ) {
            if (deleted.contains(it.next())) {
                it.remove();
            }
        }
        events.addAll(appended);
        for (Map.Entry<String, String> entry : written.entrySet()) {
            // A null value removes the key, so writing null is how a value is deleted.
            if (entry.getValue() == null) {
                values.remove(entry.getKey());
            } else {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        dirty = true;
        if (!scheduled) {
            scheduled = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    buffer.flush();
                }
            });
        }
    }

    private void load() {
        // A missing file leaves the store empty.
        if (!file.exists()) {
            return;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                JSONObject root = new JSONObject(new String(CodecUtil.readStream(in), "UTF-8"));
                JSONObject storedValues = root.getJSONObject("values");
                for (Iterator<String> keys = storedValues.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, storedValues.getString(key));
                }
                JSONArray storedEvents = root.getJSONArray("events");
                for (int i = 0; i < storedEvents.length(); i++) {
                    events.add(storedEvents.getJSONObject(i));
                }
            } finally {
                in.close();
            }
        } catch (IOException | JSONException e) {
            Log2.warn(TAG, "could not read " + file, e);
        }
    }

    /** The pending write of the store to its file. */
    public class Buffer {
        /** Writes the store to its file now, if it changed since the last write. */
        public synchronized void flush() {
            JSONObject root = new JSONObject();
            try {
                synchronized (EventQueue.this) {
                    // Cleared first, so a commit arriving after this point queues a new flush; if
                    // nothing changed since the last write, nothing is written.
                    scheduled = false;
                    if (!dirty) {
                        return;
                    }
                    dirty = false;
                    root.put("values", new JSONObject(values));
                    // The JSON is built under the store's lock and written to disk outside it, so
                    // commits are not held up by file I/O.
                    root.put("events", new JSONArray(events));
                }
            } catch (JSONException e) {
                Log2.warn(TAG, "could not write " + file, e);
                return;
            }
            String text = root.toString();
            // Writing a temporary file and renaming it over the store's file leaves the old file
            // in place if the write fails; a failure is only logged, and since dirty is already
            // false, the file catches up only with the next commit.
            File temp = new File(file.getPath() + ".tmp");
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("could not rename " + temp);
                }
            } catch (IOException e) {
                Log2.warn(TAG, "could not write " + file, e);
            }
        }
    }
}
