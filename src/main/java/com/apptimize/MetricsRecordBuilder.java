/*
 * Fluent builder state for an upload record: each setter stores one long and returns the concrete
 * builder for chaining. The static accessors give the values to the record, and each value is 0 if
 * never set.
 */
package com.apptimize;

/**
 * Builds a {@link MetricsRecord}: the record of an upload (first and last sequence sent, server time).
 */
abstract class MetricsRecordBuilder<B extends MetricsRecordBuilder<B>> extends EntryBuilder<MetricsRecord, B> {
    // The record keeps these as startTime, endTime and durationMs.
    private long firstSequence;
    private long serverTime;
    private long lastSequence;

    public B setFirstSequence(long firstSequence) {
        this.firstSequence = firstSequence;
        return self();
    }

    public B setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return self();
    }

    public B setLastSequence(long lastSequence) {
        this.lastSequence = lastSequence;
        return self();
    }

    /**
     * Each accessor returns exactly the field noted on the fields above, with no conversion.
     */
    static long startTimeOf(MetricsRecordBuilder<?> builder) {
        return builder.firstSequence;
    }

    static long endTimeOf(MetricsRecordBuilder<?> builder) {
        return builder.serverTime;
    }

    static long durationOf(MetricsRecordBuilder<?> builder) {
        return builder.lastSequence;
    }
}
