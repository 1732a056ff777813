/*
 * Wraps one KeyedChange; its string form is the change's, and getEvent always returns null.
 */
package com.apptimize;

/**
 * A change that was applied to a view, and the goal event it fires (none for a property change).
 */
class ViewChange {
    private final KeyedChange change;

    ViewChange(KeyedChange change) {
        this.change = change;
    }

    String getEvent() {
        return null;
    }

    @Override
    public String toString() {
        return change.toString();
    }
}
