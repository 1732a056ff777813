/*
 * Concrete builder whose self() returns this for chained calls; build() hands the builder to the
 * KeyedEntry constructor.
 */
package com.apptimize;

/**
 * The plain {@link KeyedEntryBuilder}.
 */
class DefaultKeyedEntryBuilder extends KeyedEntryBuilder<DefaultKeyedEntryBuilder> {
    DefaultKeyedEntryBuilder(Object unused) {
    }

    @Override
    protected DefaultKeyedEntryBuilder self() {
        return this;
    }

    @Override
    public KeyedEntry build() {
        return new KeyedEntry(this);
    }
}
