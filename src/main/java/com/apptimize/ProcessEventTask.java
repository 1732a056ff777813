/*
 * Wraps one event and its priority so that EventLogger.process can run later on a queue, with the
 * priority fixed at construction.
 */
package com.apptimize;

/**
 * Runs the logger's processing of one event on its work queue.
 */
class ProcessEventTask implements Runnable {
    private final EventLogger logger;
    private final EntryBuilder<?, ?> event;
    private final EventPriority priority;

    ProcessEventTask(EventLogger logger, EntryBuilder<?, ?> event, EventPriority priority) {
        this.logger = logger;
        this.event = event;
        this.priority = priority;
    }

    @Override
    public void run() {
        EventLogger.process(logger, event, priority);
    }
}
