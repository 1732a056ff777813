/*
 * Stands in as the dispatcher before the core starts. Every call is ignored: events and errors are
 * dropped and submit never calls back its listener. getState always answers STATE_ACTIVE.
 */
package com.apptimize;

/**
 * The dispatcher before the core starts: there is no other process, so this one is the active one.
 */
class NullDispatcher implements Dispatcher {
    final ApptimizeCore core;

    NullDispatcher(ApptimizeCore core) {
        this.core = core;
    }

    @Override
    public void trackEvent(String key, String name, long csv, Object[] args) {
    }

    @Override
    public void trackError(String key, String name, long csv, Object[] args) {
    }

    @Override
    public void submit(StatusListener statusListener) {
    }

    @Override
    public void flush() {
    }

    @Override
    public void stopTracking() {
    }

    @Override
    public int getState() {
        return STATE_ACTIVE;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void start() {
    }
}
