/*
 * Concrete builder whose self() returns this, so chained calls keep its type; build() hands the
 * builder to MetricsRecord.
 */
package com.apptimize;

/**
 * The plain {@link MetricsRecordBuilder}.
 */
class DefaultMetricsRecordBuilder extends MetricsRecordBuilder<DefaultMetricsRecordBuilder> {
    DefaultMetricsRecordBuilder(Object unused) {
    }

    @Override
    protected DefaultMetricsRecordBuilder self() {
        return this;
    }

    @Override
    public MetricsRecord build() {
        return new MetricsRecord(this);
    }
}
