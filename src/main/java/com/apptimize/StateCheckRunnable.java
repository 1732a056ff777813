/*
 * Starts the client's network monitor only if the client is still PENDING when this runs. Holding
 * the client's lock keeps the check and the start from interleaving with other code synchronized
 * on the client.
 */
package com.apptimize;

class StateCheckRunnable implements Runnable {
    final ConnectionClient delegate;

    StateCheckRunnable(ConnectionClient connection) {
        this.delegate = connection;
    }

    @Override
    public void run() {
        synchronized (this.delegate) {
            if (this.delegate.state == ConnectionState.PENDING) {
                this.delegate.startNetworkMonitor();
            }
        }
    }
}
