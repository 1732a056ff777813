/*
 * Concrete builder whose self() returns this for chained calls; build() hands the builder to the
 * LongEntry constructor.
 */
package com.apptimize;

/**
 * The plain {@link LongEntryBuilder}.
 */
class DefaultLongEntryBuilder extends LongEntryBuilder<DefaultLongEntryBuilder> {
    DefaultLongEntryBuilder(Object unused) {
    }

    @Override
    protected DefaultLongEntryBuilder self() {
        return this;
    }

    @Override
    public LongEntry build() {
        return new LongEntry(this);
    }
}
