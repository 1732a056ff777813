/*
 * Compares two decoded JSON values recursively: numbers of any class by their double value, maps
 * by their keys and values, lists element by element in order, and anything else by equals.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Deep equality of unwrapped JSON values (maps, lists, numbers by value, strings, booleans, null).
 */
final class ValueComparator {
    private ValueComparator() {
    }

    static boolean areEqual(Object a, Object b) {
        // The same reference, including both being null, is equal at once.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            // Integer 1 equals Double 1.0 here; two different longs above 2^53 can round to the
            // same double and then compare as equal.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> left = (Map<?, ?>) a;
            Map<?, ?> right = (Map<?, ?>) b;
            // Equal sizes, plus every left key present in right with an equal value, mean the two
            // key sets are the same.
            if (left.size() != right.size()) {
                return false;
            }
            for (Map.Entry<?, ?> entry : left.entrySet()) {
                // containsKey is checked on its own, so a right key mapped to null is not taken
                // for a missing key.
                if (!right.containsKey(entry.getKey()) || !areEqual(entry.getValue(), right.get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List && b instanceof List) {
            List<?> left = (List<?>) a;
            List<?> right = (List<?>) b;
            if (left.size() != right.size()) {
                return false;
            }
            // The right iterator moves in step with the left loop; because the sizes are equal,
            // next never runs out.
            Iterator<?> rightItems = right.iterator();
            for (Object item : left) {
                if (!areEqual(item, rightItems.next())) {
                    return false;
                }
            }
            return true;
        }
        // Mixed kinds, such as a list against a map or a number against a string, fall through to
        // equals and come out unequal.
        return a.equals(b);
    }
}
