/*
 * Selects which attribute view AttributeStore.getByType returns.
 */
package com.apptimize;

/**
 * Which view of the attributes a caller reads: the merged current values, the saved ones, or all of them by scope.
 */
public enum AttributeType {
    CURRENT,
    PERSISTENT,
    ALL
}
