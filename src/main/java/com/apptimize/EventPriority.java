/*
 * Priority values passed along with a logged event.
 */
package com.apptimize;

/**
 * How soon a logged event is written to storage: with the next write, or at once.
 */
enum EventPriority {
    BUFFERED,
    IMMEDIATE
}
