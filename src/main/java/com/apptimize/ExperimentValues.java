/*
 * Value lookups for the earlier metadata format: collectValues always yields a new, empty, mutable
 * map, and addEntry records only which variant set each key.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Values of the earlier metadata format.
 */
class ExperimentValues {
    /** Its experiments carry no values of their own, so there are no fallback values. */
    static Map<String, StoredValue> collectValues(ExperimentState state, Set<String> names) {
        return new HashMap<>();
    }

    /** Its entries name a key and a variant but hold no value, so only the variant is noted. */
    static void addEntry(ValueEntry entry, Map<String, StoredValue> values, Map<String, Long> experimentIds) {
        // A later entry for the same key replaces the variant id stored earlier, and the values
        // map is left as it was.
        experimentIds.put(entry.key, entry.variant.getId());
    }
}
