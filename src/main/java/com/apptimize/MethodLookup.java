/*
 * Decides equality for map comparisons: JSON-equal values first, then equal toString texts when
 * both values are non-null. For example "1" and 1 match as texts, but "1" and 1.0 do not, because
 * 1.0 prints as "1.0".
 */
package com.apptimize;

/**
 * The equality a {@link MapItem} comparison uses for its values: equal JSON values, or equal texts
 * (a condition's values are strings, the history's may be numbers).
 */
class MethodLookup {
    boolean areEqual(Object expected, Object actual) {
        return ValueComparator.areEqual(expected, actual)
                || (expected != null && actual != null && expected.toString().equals(actual.toString()));
    }
}
