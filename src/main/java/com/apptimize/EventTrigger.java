/*
 * Holds a fixed pair of strings, the trigger type and the goal event name, both set at
 * construction and read through getters.
 */
package com.apptimize;

/**
 * A goal event bound to a view, fired when the view is resumed or paused, as its type says.
 */
class EventTrigger {
    private final String type;
    private final String event;

    EventTrigger(String type, String event) {
        this.type = type;
        this.event = event;
    }

    String getType() {
        return type;
    }

    String getEvent() {
        return event;
    }
}
