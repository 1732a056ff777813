/*
 * Gives setup a new WebSocket transport on every create call.
 */
package com.apptimize;

import java.net.URI;
import java.util.List;

/**
 * Setup's transport factory for the dashboard link: a WebSocket (no extra headers are ever given).
 */
class SetupConnectionCallback implements TransportFactory {
    final SetupTask task;

    SetupConnectionCallback(SetupTask task) {
        this.task = task;
    }

    @Override
    public Transport create(URI uri, TransportCallback callback, List headers) {
        // The headers argument is not passed on to the transport.
        return new WebSocketTransport(uri, callback);
    }
}
