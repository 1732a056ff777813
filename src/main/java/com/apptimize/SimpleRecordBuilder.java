package com.apptimize;

/**
 * Builds a {@link SimpleRecord}, a marker without fields.
 */
abstract class SimpleRecordBuilder<B extends SimpleRecordBuilder<B>> extends EntryBuilder<SimpleRecord, B> {
}
