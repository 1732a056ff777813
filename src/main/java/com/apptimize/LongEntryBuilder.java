/*
 * Fluent builder state for a long entry; setValue returns the concrete builder for chaining, and
 * valueOf reads the long back, which is 0 if it was never set.
 */
package com.apptimize;

/**
 * Builds a {@link LongEntry}: one long (an experiment id).
 */
abstract class LongEntryBuilder<B extends LongEntryBuilder<B>> extends EntryBuilder<LongEntry, B> {
    private long value;

    public B setValue(long value) {
        this.value = value;
        return self();
    }

    static long valueOf(LongEntryBuilder<?> builder) {
        return builder.value;
    }
}
