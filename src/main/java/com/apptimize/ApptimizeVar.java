/*
 * Describes a dynamic variable by name, type tag, nested type tag and default value, and registers
 * it when it is created so that experiments can change its value.
 */
package com.apptimize;

/**
 * A dynamic variable: a named value with a default that experiments may change.
 */
public class ApptimizeVar<T> {
    // the type names are the metadata's own (hidden) type tags
    private static final String DOUBLE_TYPE = "";

    final String name;
    final String type;
    final String nestedType;
    final T defaultValue;

    ApptimizeVar(String name, String type, String nestedType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.nestedType = nestedType;
        this.defaultValue = defaultValue;
    }

    public static ApptimizeVar<Double> createDouble(String name, double defaultValue) {
        // A double has no nested type; the factory returns whatever VariableRegistry.register
        // returns.
        return VariableRegistry.register(new ApptimizeVar<Double>(name, DOUBLE_TYPE, null, defaultValue));
    }
}
