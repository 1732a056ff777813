/*
 * Calls the persister only when the environment's threads report being on the main service;
 * otherwise the task does nothing.
 */
package com.apptimize;

final class PersistTask implements Runnable {

    final Environment environment;
    final Persister persister;

    PersistTask(Environment environment, Persister persister) {
        this.environment = environment;
        this.persister = persister;
    }

    @Override
    public void run() {
        if (this.environment.getThreads().isMainService()) {
            persister.persist();
        }
    }
}
