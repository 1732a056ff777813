/*
 * Event handler that, during a payload walk, records StoredValue states by name into values and
 * the batches of SerializableValue states into bindings. It records only while the converter has a
 * current value and the evaluator reports not sampled. setConverter and setEvaluator must both be
 * called before the walk.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Collects the values met inside a payload that is not excluded by its conditions, without bucketing.
 */
class ConditionVisitor extends EventHandlerBase {
    private final Map<String, StoredValue> values;
    private final Map<String, Long> forks;
    private final List<Batch> bindings;
    private final Environment config;
    private IdentityConverter converter;
    private ConditionEvaluator evaluator;

    ConditionVisitor(Map<String, StoredValue> values, Map<String, Long> forks, List<Batch> bindings, Environment config) {
        this.values = values;
        this.forks = forks;
        this.bindings = bindings;
        this.config = config;
    }

    @Override
    public boolean onStateChange(StringUtils state) {
        if (converter.current() != null && !evaluator.isSampled()) {
            if (state instanceof StoredValue) {
                // A later value with the same name replaces the earlier one.
                values.put(((StoredValue) state).getName(), (StoredValue) state);
            } else if (state instanceof SerializableValue) {
                bindings.add(((SerializableValue) state).getSerializable());
            }
        }
        // Always returns true, so the walk continues whether or not anything was recorded.
        return true;
    }

    static IdentityConverter setConverter(ConditionVisitor visitor, IdentityConverter converter) {
        visitor.converter = converter;
        return converter;
    }

    static ConditionEvaluator setEvaluator(ConditionVisitor visitor, ConditionEvaluator evaluator) {
        visitor.evaluator = evaluator;
        return evaluator;
    }
}
