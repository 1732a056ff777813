/*
 * Plain constants with no fields or methods, from SINGLE to INVALID.
 */
package com.apptimize;

/**
 * The shape of the value a targeting condition compares, as set by its operator.
 */
public enum ValueType {
    SINGLE,
    LIST,
    SET,
    MAP,
    COMPOSITE,
    ATTRIBUTE,
    INVALID
}
