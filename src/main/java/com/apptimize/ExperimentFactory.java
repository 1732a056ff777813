/*
 * Turns earlier-format value entries into experiments keyed by variant id. register asks create
 * for an experiment and stores only a non-null result, and create always returns null.
 */
package com.apptimize;

import java.util.Map;

/**
 * Converts result entries of the earlier metadata format. They name no variant record, so none converts.
 */
class ExperimentFactory {
    static Experiment create(ValueEntry entry) {
        return null;
    }

    static void register(ValueEntry entry, Map<Long, Experiment> map) {
        Experiment experiment = create(entry);
        if (experiment != null) {
            map.put(entry.variant.getId(), experiment);
        }
    }
}
