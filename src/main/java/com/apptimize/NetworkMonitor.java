/*
 * Reports the network as up to every registered listener each time start runs. A listener added
 * after start hears nothing until start is called again.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells its listeners that the network is up. No watcher runs between start() and stop(): the network counts as
 * up, and a failed connection is retried by the client.
 */
public class NetworkMonitor {
    /**
     * A copy-on-write set lets listeners be added while start iterates, and it keeps each listener
     * only once.
     */
    private final Set<StatusListener> listeners = new CopyOnWriteArraySet<StatusListener>();

    public void addListener(StatusListener listener) {
        listeners.add(listener);
    }

    public void start() {
        for (StatusListener listener : listeners) {
            listener.onNetworkStatus(true);
        }
    }

    public void stop() {
    }
}
