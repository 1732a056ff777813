/*
 * Static accessors read the default value, name, type and nested type stored on an ApptimizeVar,
 * and build a lookup key from three of those fields.
 */
package com.apptimize;

public class ApptimizeVars {
    public static <T> T getDefaultValue(ApptimizeVar<T> variable) {
        return variable.defaultValue;
    }

    public static String getName(ApptimizeVar<?> variable) {
        return variable.name;
    }

    public static String getType(ApptimizeVar<?> variable) {
        return variable.type;
    }

    public static String getNestedType(ApptimizeVar<?> variable) {
        return variable.nestedType;
    }

    public static String getKey(ApptimizeVar<?> variable) {
        String type = variable.type;
        String nestedType = variable.nestedType;
        String name = variable.name;
        // The key is made from type, nested type and name, passed to StringUtils.join in that
        // order.
        String key = StringUtils.join(type, nestedType, name);
        return key;
    }
}
