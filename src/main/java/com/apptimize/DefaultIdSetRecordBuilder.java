/*
 * Concrete builder whose self() returns this, so chained calls keep its type; build() hands the
 * builder to IdSetRecord.
 */
package com.apptimize;

/**
 * The plain {@link IdSetRecordBuilder}.
 */
class DefaultIdSetRecordBuilder extends IdSetRecordBuilder<DefaultIdSetRecordBuilder> {
    DefaultIdSetRecordBuilder(Object unused) {
    }

    @Override
    protected DefaultIdSetRecordBuilder self() {
        return this;
    }

    @Override
    public IdSetRecord build() {
        return new IdSetRecord(this);
    }
}
