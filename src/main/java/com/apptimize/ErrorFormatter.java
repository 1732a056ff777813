/*
 * Static helpers, never instantiated, that check map key types and count the present values in
 * parsed data.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for checking parsed condition data.
 */
final class ErrorFormatter {
    private ErrorFormatter() {
    }

    /** A copy of the map whose keys are checked to be of the given type; the values are kept. */
    static <K> Map<K, Object> castValues(Map<?, ?> map, Class<K> keyType) {
        Map<K, Object> result = new HashMap<K, Object>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Class.cast throws ClassCastException on the first key of another type and lets a
            // null key through.
            result.put(keyType.cast(entry.getKey()), entry.getValue());
        }
        return result;
    }

    /**
     * For example, countNonNull("a", null, 3) returns 2, and a call with no arguments returns 0.
     */
    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }
}
