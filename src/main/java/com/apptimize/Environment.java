/*
 * Bundles the Android context, the core, the error reporter and a set of helpers created together
 * with it, so every part reads them from one shared object.
 */
package com.apptimize;

import android.content.Context;

/**
 * The library's environment: one object, built by the facade at setup and handed to every part.
 */
public class Environment {
    private final Context context;
    private final ApptimizeCore threads;
    private final Flags errorReporter;
    /**
     * Created with the environment and never replaced, so every caller of getStatus shares one
     * Status.
     */
    private final Status status = new Status();
    private final TaskRunner runner = new TaskRunner();
    private final TimerFactory timerFactory = new TimerFactory();
    private final NetworkMonitor networkMonitor = new NetworkMonitor();
    private final Session session = new Session();

    public Environment(Context context, ApptimizeCore threads, Flags errorReporter) {
        this.context = context;
        this.threads = threads;
        this.errorReporter = errorReporter;
    }

    public Context getContext() {
        return this.context;
    }

    public ApptimizeCore getThreads() {
        return this.threads;
    }

    public Flags getErrorReporter() {
        return this.errorReporter;
    }

    public Status getStatus() {
        return this.status;
    }

    public TaskRunner getRunner() {
        return this.runner;
    }

    public TimerFactory getTimerFactory() {
        return this.timerFactory;
    }

    public NetworkMonitor getNetworkMonitor() {
        return this.networkMonitor;
    }

    /**
     * Package-private, unlike the other getters, so only code in this package reaches the session.
     */
    Session getSession() {
        return this.session;
    }

    /** Whether the library runs, and the manager it runs with. */
    public static class Status {
        /**
         * Volatile, so a reason or manager set on one thread is seen by readers on other threads
         * without locking; each field is set and read on its own, so the two are never updated
         * together.
         */
        private volatile DisableReason disabled;
        private volatile ExperimentEngine manager;

        public void setDisabled(DisableReason reason) {
            this.disabled = reason;
        }

        public DisableReason getDisabled() {
            return this.disabled;
        }

        public void setManager(ExperimentEngine manager) {
            this.manager = manager;
        }

        public ExperimentEngine getManager() {
            return this.manager;
        }
    }
}
