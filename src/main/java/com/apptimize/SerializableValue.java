/*
 * Wraps one Batch as a leaf value node so that it can sit in the metadata tree.
 */
package com.apptimize;

/**
 * A visual change set that a variant applies.
 */
public class SerializableValue extends StringUtils {
    private final Batch batch;

    SerializableValue(Batch batch) {
        this.batch = batch;
    }

    public Batch getSerializable() {
        return batch;
    }
}
