/*
 * Concrete builder whose self() returns this for chained calls; build() hands the builder to the
 * IntEntry constructor.
 */
package com.apptimize;

/**
 * The plain {@link IntEntryBuilder}.
 */
class DefaultIntEntryBuilder extends IntEntryBuilder<DefaultIntEntryBuilder> {
    DefaultIntEntryBuilder(Object unused) {
    }

    @Override
    protected DefaultIntEntryBuilder self() {
        return this;
    }

    @Override
    public IntEntry build() {
        return new IntEntry(this);
    }
}
