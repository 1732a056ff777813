/*
 * Buffers records and moves them into the store, either in its own transaction (flush) or in a
 * caller's transaction (writeTo, then forgetWritten once that commits). Records handed to a caller
 * stay in written until they are confirmed. The next add or writeTo puts any unconfirmed records
 * back in front of the pending ones, so they are written again.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;

/**
 * The event logger's write-behind buffer in front of an {@link EventQueue}: records wait here and are written
 * at once on {@link #flush()}, else soon after on the storage executor.
 */
class EventStore {
    private static final String TAG = EventStore.class.getSimpleName();

    private final EventQueue queue;
    private final Environment environment;
    private final Executor executor;
    private List<BaseEntry> pending = new ArrayList<BaseEntry>();
    // Handed to the logger's transaction by writeTo; forgotten once it committed, else written again later
    private List<BaseEntry> written;
    private boolean scheduled;
    private boolean closed;

    EventStore(EventQueue queue, Environment environment, Executor executor) {
        this.queue = queue;
        this.environment = environment;
        this.executor = executor;
    }

    /** Buffers a record. */
    synchronized void add(BaseEntry record) {
        restoreUncommitted();
        pending.add(record);
        // After shutdown, records are still buffered, but no write is queued for them.
        if (!scheduled && !closed) {
            scheduled = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            });
        }
    }

    /** Writes the buffered records to the store now. */
    synchronized void flush() {
        // If appending or the commit throws, pending is kept for a later try; the writer is closed
        // either way.
        scheduled = false;
        if (pending.isEmpty()) {
            return;
        }
        ConfigWriter writer = queue.open().openWriter();
        try {
            appendAll(writer, pending);
            writer.commit();
            pending.clear();
        } finally {
            writer.close();
        }
    }

    /** The number of records not yet written. */
    synchronized int pendingCount() {
        // Counts both the buffered records and those handed over but not yet confirmed.
        return pending.size() + (written == null ? 0 : written.size());
    }

    /** Writes the buffered records into the caller's transaction. */
    synchronized void writeTo(ConfigWriter writer) {
        restoreUncommitted();
        appendAll(writer, pending);
        written = pending;
        pending = new ArrayList<BaseEntry>();
    }

    /** The caller's transaction committed: the records written into it are stored. */
    synchronized void forgetWritten() {
        written = null;
    }

    synchronized void shutdown() {
        // Flushes before closing, so records already buffered reach the store.
        flush();
        closed = true;
    }

    private void restoreUncommitted() {
        // Keeps the order: with written [a, b] and pending [c], pending becomes [a, b, c].
        if (written != null) {
            written.addAll(pending);
            pending = written;
            written = null;
        }
    }

    private void appendAll(ConfigWriter writer, List<BaseEntry> records) {
        for (BaseEntry record : records) {
            try {
                writer.append(record.toJson());
            } catch (JSONException e) {
                // A record that fails to serialise is skipped and reported, and the others are
                // still appended.
                Log2.error(TAG, "could not write record " + record.sequence, e);
                environment.getErrorReporter().report(ErrorType.GENERAL, e);
            }
        }
    }
}
