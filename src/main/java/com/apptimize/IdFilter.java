/*
 * A visitor that maps each enclosing ExperimentRecord to whether the forced set contains its
 * variant id. isRecording reports that value through current().
 */
package com.apptimize;

import java.util.Set;

/**
 * Tracks whether the enclosing record is one of the forced variants.
 */
class IdFilter extends StackVisitor<ExperimentRecord, Boolean> {
    private final Set<Long> forced;

    IdFilter(Set<Long> forced) {
        super(ExperimentRecord.class, false);
        this.forced = forced;
    }

    @Override
    protected Boolean transform(ExperimentRecord record) {
        return forced.contains(record.getVariantId());
    }

    /** Whether variants are forced at all. */
    boolean isEnabled() {
        // An empty forced set means no variant is forced, so this returns false and filtering is
        // off.
        return !forced.isEmpty();
    }

    /** Whether the enclosing record is forced. */
    boolean isRecording() {
        return current();
    }
}
