/*
 * Starts from a copy of a state's id and values, lets later states overwrite values key by key,
 * lets the id be replaced, then builds a new immutable state.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a {@link ConfigState} from a start state and the states applied over it.
 */
public class ConfigStateBuilder {
    private String id;
    private final Map<String, Object> values;

    public ConfigStateBuilder(ConfigState start) {
        this.id = start.getId();
        this.values = new HashMap<>(start.getValues());
    }

    static ConfigStateBuilder create() {
        return new ConfigStateBuilder(ConfigState.EMPTY);
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Takes over the values of the state. */
    public void apply(ConfigState state) {
        // putAll keeps keys the applied state lacks, and on a shared key the applied state wins,
        // e.g. {a:1,b:2} then {b:3} gives {a:1,b:3}; the applied state's id is not taken.
        values.putAll(state.getValues());
    }

    public ConfigState build() {
        return new ConfigState(id, values);
    }
}
