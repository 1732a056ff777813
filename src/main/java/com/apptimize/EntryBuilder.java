/*
 * Shared fluent setters for record builders; each setter stores a field and returns self(), so
 * chained calls keep the concrete builder's type.
 */
package com.apptimize;

import java.util.Map;

/**
 * The common part of every record's builder: times, sequence number and attribute context.
 *
 * @param <R> the record it builds
 * @param <B> the builder's own type, which the setters return
 */
abstract class EntryBuilder<R extends BaseEntry, B extends EntryBuilder<R, B>> {
    long elapsed;
    long timestamp;
    long sequence;
    long clientTime;
    long bootOffset;
    /**
     * Stays null when setContext is never called; the numeric fields likewise default to 0.
     */
    Map<String, Object> context;

    /**
     * Subclasses return this; for example, EnrolledIdsEntry.builder().setSequence(3).setIds(ids)
     * compiles because setSequence returns EnrolledIdsEntryBuilder rather than the base type.
     */
    protected abstract B self();

    public abstract R build();

    public B setElapsed(long elapsed) {
        this.elapsed = elapsed;
        return self();
    }

    public B setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    public B setSequence(long sequence) {
        this.sequence = sequence;
        return self();
    }

    public B setClientTime(long clientTime) {
        this.clientTime = clientTime;
        return self();
    }

    public B setBootOffset(long bootOffset) {
        this.bootOffset = bootOffset;
        return self();
    }

    public B setContext(Map<String, Object> context) {
        this.context = context;
        return self();
    }

    public long getClientTime() {
        return clientTime;
    }

    public long getElapsed() {
        return elapsed;
    }
}
