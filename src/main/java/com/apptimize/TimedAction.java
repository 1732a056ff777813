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
     * Pause this action.
     */
    void pause();

    /**
     * Stop this action.
     */
    void stop();

    /**
     * Get the duration of the action.
     * @return <code>long</code>
     */
    long getDuration();
}
