/*
 * Response handler that stores the HttpURLConnection of a successful request in a shared
 * AtomicReference, where the caller that started the request reads it afterwards. Not-modified,
 * failure and cancellation leave the reference untouched.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the connection of a successful request; a request that did not succeed leaves it unset.
 */
class ConnectionCaptureHandler implements ResponseHandler<Void> {
    private final AtomicReference<HttpURLConnection> connection;

    ConnectionCaptureHandler(NetworkClient client, AtomicReference<HttpURLConnection> connection) {
        this.connection = connection;
    }

    @Override
    public void onSuccess(Void result, HttpURLConnection connection) {
        // Overwrites any earlier value, so after several successes the reference holds the latest
        // connection.
        this.connection.set(connection);
    }

    @Override
    public void onNotModified() {
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onCancelled() {
    }
}
