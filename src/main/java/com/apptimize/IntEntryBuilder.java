/*
 * Fluent builder state for an int entry; setValue returns the concrete builder type for chaining,
 * and valueOf reads the stored int back.
 */
package com.apptimize;

/**
 * Builds an {@link IntEntry}: one int (the stored count of the limit record).
 */
abstract class IntEntryBuilder<B extends IntEntryBuilder<B>> extends EntryBuilder<IntEntry, B> {
    /**
     * This is 0 until setValue is called.
     */
    private int value;

    public B setValue(int value) {
        this.value = value;
        return self();
    }

    static int valueOf(IntEntryBuilder<?> builder) {
        return builder.value;
    }
}
