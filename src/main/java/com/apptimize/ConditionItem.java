/*
 * Immutable holder of one experiment's identifier string, returned by getId.
 */
package com.apptimize;

/**
 * An experiment of the earlier metadata format, by name.
 */
class ConditionItem {
    private final String id;

    ConditionItem(String id) {
        this.id = id;
    }

    String getId() {
        return id;
    }
}
