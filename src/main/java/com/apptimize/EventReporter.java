/*
 * Queues event names and later drains them from one reporter into another reporter's manager,
 * oldest first.
 */
package com.apptimize;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands named events to the manager. Without a manager (before setup) it keeps them until one takes them.
 */
final class EventReporter {
    private final ExperimentManager manager;
    private final List<String> pending = new ArrayList<String>();

    EventReporter(ExperimentManager manager) {
        this.manager = manager;
    }

    static EventReporter create(Context context, ExperimentManager manager) {
        return new EventReporter(manager);
    }

    synchronized void queue(String eventName) {
        this.pending.add(eventName);
    }

    synchronized boolean hasPending() {
        return !this.pending.isEmpty();
    }

    synchronized List<String> takePending() {
        // The copy and the clear happen under one lock, so a name queued at the same time falls
        // into either this batch or the next, never both and never neither.
        List<String> events = new ArrayList<String>(this.pending);
        this.pending.clear();
        return events;
    }

    void importFrom(EventReporter source) {
        // Drains the source rather than this reporter, and hands each name to this reporter's
        // manager.
        for (String eventName : source.takePending()) {
            this.manager.trackEvent(eventName);
        }
    }
}
