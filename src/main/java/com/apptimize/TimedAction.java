package com.apptimize;

/**
 * A <code>TimedAction</code> is an action with a duration.
 */
public interface TimedAction {
    /**
     * Begin this action.
     */
    void start();

    /**
     * Reset this action.
     */
    void reset();

    /**
     * Stop this action.
     */
    void stop();

    /**
     * Get the checksum of the action's state.
     * @return <code>long</code>
     */
    long getChecksum();
}
