/*
 * Lists the condition operators. fromString maps text back to an operator with UNKNOWN as the
 * catch-all, so unrecognized operator text never throws.
 */
package com.apptimize;

/**
 * The operator of a targeting condition. Written to JSON by its name and read back with {@link #fromString}.
 */
public enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES,
    NOT_MATCHES,
    GREATER_THAN,
    GREATER_OR_EQUAL,
    LESS_THAN,
    LESS_OR_EQUAL,
    IS_TRUE,
    CONTAINS_MAP,
    IN_LIST,
    NOT_IN_LIST,
    INTERSECTS,
    AND,
    OR,
    NOT,
    UNDETERMINED,
    DETERMINED,
    IS_MISSING,
    IS_PRESENT,
    HAS_KEY,
    LACKS_KEY,
    IS_OPERATOR,
    IS_NOT_OPERATOR,
    UNKNOWN;

    /** The operator of this name; UNKNOWN for null or any other text. */
    public static Operator fromString(String name) {
        if (name == null) {
            return UNKNOWN;
        }
        // Exact, case-sensitive match on the constant name, so "equals" gives UNKNOWN; a linear
        // scan over values().
        for (Operator operator : values()) {
            if (operator.name().equals(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
