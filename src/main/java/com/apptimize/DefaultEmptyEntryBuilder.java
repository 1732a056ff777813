/*
 * Concrete builder whose self() returns this for chained calls; build() hands the builder to the
 * EmptyEntry constructor.
 */
package com.apptimize;

/**
 * The plain {@link EmptyEntryBuilder}.
 */
class DefaultEmptyEntryBuilder extends EmptyEntryBuilder<DefaultEmptyEntryBuilder> {
    DefaultEmptyEntryBuilder() {
    }

    @Override
    protected DefaultEmptyEntryBuilder self() {
        return this;
    }

    @Override
    public EmptyEntry build() {
        return new EmptyEntry(this);
    }
}
