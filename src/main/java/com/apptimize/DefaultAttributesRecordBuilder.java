/*
 * Concrete builder whose self() returns this, so chained setters keep this type; build() passes
 * the builder to the AttributesRecord constructor.
 */
package com.apptimize;

/**
 * The plain {@link AttributesRecordBuilder}.
 */
class DefaultAttributesRecordBuilder extends AttributesRecordBuilder<DefaultAttributesRecordBuilder> {
    DefaultAttributesRecordBuilder(Object unused) {
    }

    @Override
    protected DefaultAttributesRecordBuilder self() {
        return this;
    }

    @Override
    public AttributesRecord build() {
        return new AttributesRecord(this);
    }
}
