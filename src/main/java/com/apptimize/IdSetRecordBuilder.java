/*
 * A fluent builder that holds a version and an id set. The setters return self() so calls chain,
 * and the static accessors let the concrete builder read the fields when it builds.
 */
package com.apptimize;

import java.util.Set;

/**
 * Builds an {@link IdSetRecord}: the metadata version and a set of ids.
 */
abstract class IdSetRecordBuilder<B extends IdSetRecordBuilder<B>> extends EntryBuilder<IdSetRecord, B> {
    private int version;
    private Set<Long> ids;

    public B setVersion(int version) {
        this.version = version;
        return self();
    }

    public B setIds(Set<Long> ids) {
        // The set is stored as given, not copied. Until it is set it is null, and version is 0.
        this.ids = ids;
        return self();
    }

    static int versionOf(IdSetRecordBuilder<?> builder) {
        return builder.version;
    }

    static Set<Long> idsOf(IdSetRecordBuilder<?> builder) {
        return builder.ids;
    }
}
