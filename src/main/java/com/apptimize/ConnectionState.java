/*
 * The seven connection-client states; the enum adds no data or behaviour beyond the names.
 */
package com.apptimize;

/**
 * The states of ConnectionClient: stopped, started and waiting for the network, connecting, connected, closing,
 * and waiting to retry.
 */
enum ConnectionState {
    STOPPED,
    STARTING,
    PENDING,
    CONNECTING,
    CONNECTED,
    CLOSING,
    RETRY_PENDING
}
