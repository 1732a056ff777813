/*
 * Reacts to network-up reports by connecting the client while the client is in STARTING or
 * PENDING.
 */
package com.apptimize;

/**
 * Connects the client once the network is up, if it is started and not yet connecting.
 */
class ReconnectListener implements StatusListener {
    final ConnectionClient client;

    ReconnectListener(ConnectionClient client) {
        this.client = client;
    }

    @Override
    public void onNetworkStatus(boolean up) {
        if (!up) {
            return;
        }
        // Locks the client so that reading its state and calling connect cannot interleave with
        // other code synchronized on the client.
        synchronized (client) {
            if (client.state == ConnectionState.STARTING || client.state == ConnectionState.PENDING) {
                client.connect();
            }
        }
    }
}
