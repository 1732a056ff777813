/*
 * Receives a single flag: true when the network is up, false when it is down.
 */
package com.apptimize;

/**
 * Told whether the network is up.
 */
interface StatusListener {
    void onNetworkStatus(boolean up);
}
