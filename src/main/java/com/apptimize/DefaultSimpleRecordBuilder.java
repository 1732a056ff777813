/*
 * Concrete builder whose self() returns this for chained calls; build() hands the builder to the
 * SimpleRecord constructor.
 */
package com.apptimize;

/**
 * The plain {@link SimpleRecordBuilder}.
 */
class DefaultSimpleRecordBuilder extends SimpleRecordBuilder<DefaultSimpleRecordBuilder> {
    DefaultSimpleRecordBuilder() {
    }

    @Override
    protected DefaultSimpleRecordBuilder self() {
        return this;
    }

    @Override
    public SimpleRecord build() {
        return new SimpleRecord(this);
    }
}
