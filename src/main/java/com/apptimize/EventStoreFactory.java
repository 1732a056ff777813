/*
 * Static-only factory with a private constructor: create passes the queue, environment and
 * executor straight into a new EventStore on each call.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

/**
 * Builds the event logger's write buffer in front of a store.
 */
final class EventStoreFactory {
    private EventStoreFactory() {
    }

    static EventStore create(EventQueue queue, Environment environment, ExecutorService executor) {
        return new EventStore(queue, environment, executor);
    }
}
