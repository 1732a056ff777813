/*
 * Holds one selection result in final fields. The constructor keeps the collections it is handed,
 * and each getter returns that same object. Changes made to those collections afterwards therefore
 * show through every getter.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the engine chose for this install: the values by key, the fallback values, the record each value came
 * from, the selected records, the eligible experiment names and the change sets.
 */
public class Snapshot {
    private final ExperimentState state;
    private final Map<String, StoredValue> values;
    private final Map<String, StoredValue> fallbackValues;
    private final Map<String, Long> experimentIds;
    private final Set<Long> ids;
    private final Set<String> names;
    private final List<Batch> batches;

    /**
     * Arguments go in field order. values and fallbackValues have the same type, so swapping them
     * still compiles.
     */
    Snapshot(ExperimentState state, Map<String, StoredValue> values, Map<String, StoredValue> fallbackValues,
             Map<String, Long> experimentIds, Set<Long> ids, Set<String> names, List<Batch> batches) {
        this.state = state;
        this.values = values;
        this.fallbackValues = fallbackValues;
        this.experimentIds = experimentIds;
        this.ids = ids;
        this.names = names;
        this.batches = batches;
    }

    public ExperimentState getState() {
        return state;
    }

    public Map<String, StoredValue> getValues() {
        return values;
    }

    public Map<String, StoredValue> getFallbackValues() {
        return fallbackValues;
    }

    public Map<String, Long> getExperimentIds() {
        return experimentIds;
    }

    public Set<Long> getIds() {
        return ids;
    }

    public Set<String> getNames() {
        return names;
    }

    public List<Batch> getBatches() {
        return batches;
    }
}
