/*
 * Collects the experiment names of incoming records into a set, which eventNamesOf returns as-is.
 * An IdFilter and a ConditionEvaluator decide which names are kept. Both are set through the
 * static setters, which must be called before the first event. The HashSet stores each name once,
 * however many records carry it.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class EventNameCollector extends EventHandlerBase {
    private final Set<String> eventNames;
    private ConditionEvaluator config;
    private IdFilter filter;

    public EventNameCollector() {
        this.eventNames = new HashSet<>();
    }

    @Override
    public boolean onEvent(ExperimentRecord i) {
        // The filter is read on every event, so an unset filter causes a NullPointerException
        // here. When the filter is enabled but not recording, nothing is added.
        if (this.filter.isEnabled()) {
            if (!this.filter.isRecording()) {
                return true;
            }
            this.eventNames.add(i.getExperimentName());
            if (ControlFlags.FLAG == 0) {
                return true;
            }
        }
        // The evaluator is reached only when the filter is disabled, or when ControlFlags.FLAG is
        // nonzero. A name is added only if the evaluator reports not sampled.
        if (!this.config.isSampled()) {
            this.eventNames.add(i.getExperimentName());
        }
        // Every event is accepted, whether or not a name was added.
        return true;
    }

    static IdFilter setIdFilter(EventNameCollector collector, IdFilter filter) {
        collector.filter = filter;
        return filter;
    }

    static ConditionEvaluator setEvaluator(EventNameCollector collector, ConditionEvaluator config) {
        collector.config = config;
        return config;
    }

    static Set eventNamesOf(EventNameCollector collector) {
        return collector.eventNames;
    }
}
