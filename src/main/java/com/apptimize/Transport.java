/*
 * These are the three calls a ConnectionClient makes on its socket; only send reports a failure
 * directly, by throwing IOException.
 */
package com.apptimize;

import java.io.IOException;

/**
 * The socket under ConnectionClient. connect() and close() return at once; the outcome comes through the
 * TransportCallback.
 */
interface Transport {
    void connect();

    void close();

    void send(byte[] data) throws IOException;
}
