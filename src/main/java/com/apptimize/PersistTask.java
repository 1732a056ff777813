package com.apptimize;

final class PersistTask implements Runnable {

    final AppConfig2 environment;
    final Persister persister;

    PersistTask(AppConfig2 environment, Persister persister) {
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
