/*
 * Declares how the core reaches the library's other processes: sending operations to them,
 * claiming or giving up the active role, pausing every process, and reporting its own state as one
 * of the integer constants.
 */
package com.apptimize;

/**
 * The core's link to the library's other processes.
 */
interface Dispatcher {
    /** States that {@link #getState()} reports. */
    int STATE_IDLE = 0;
    int STATE_REGISTERED = 1;
    int STATE_ACTIVE = 2;
    int STATE_PAUSED = 3;

    /** Sends an operation to the service process, which applies it there and compares the checksums. */
    void trackEvent(String key, String name, long csv, Object[] args);

    /** Sends an operation to every process; the service process keeps the last one for processes that come later. */
    void trackError(String key, String name, long csv, Object[] args);

    /** Asks to become the one active process. */
    void submit(StatusListener statusListener);

    /** Asks the service process to pause every process. */
    void flush();

    /** Gives up being the active process. */
    void stopTracking();

    /**
     * Returns one of the STATE_ values declared above.
     */
    int getState();

    void shutdown();

    void start();
}
