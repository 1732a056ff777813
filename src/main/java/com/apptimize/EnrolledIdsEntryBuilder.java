/*
 * Collects ids and attributes for an EnrolledIdsEntry, which copies them when build is called.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * Builds an {@link EnrolledIdsEntry}.
 */
class EnrolledIdsEntryBuilder extends EntryBuilder<EnrolledIdsEntry, EnrolledIdsEntryBuilder> {
    Set<Long> ids;
    Map<String, Object> attributes;

    /**
     * Only the reference is kept; both ids and attributes must be set before build, because the
     * record copies them.
     */
    public EnrolledIdsEntryBuilder setIds(Set<Long> ids) {
        this.ids = ids;
        return this;
    }

    public EnrolledIdsEntryBuilder setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
        return this;
    }

    @Override
    protected EnrolledIdsEntryBuilder self() {
        return this;
    }

    @Override
    public EnrolledIdsEntry build() {
        return new EnrolledIdsEntry(this);
    }
}
