/*
 * Declares a single callback that takes a goal event's name.
 */
package com.apptimize;

/**
 * Receives the goal events that views fire.
 */
interface EventTracker {
    void track(String event);
}
