package com.apptimize;

/**
 * Builds an {@link EmptyEntry}, a marker without fields.
 */
abstract class EmptyEntryBuilder<B extends EmptyEntryBuilder<B>> extends EntryBuilder<EmptyEntry, B> {
}
