/*
 * Forwards each transport event to one method of the client it was built with, and holds no state
 * besides that client.
 */
package com.apptimize;

/**
 * Routes what the transport reports to its ConnectionClient.
 */
class TransportCallback {
    final ConnectionClient client;

    TransportCallback(ConnectionClient client) {
        this.client = client;
    }

    void onOpen() {
        client.onOpen();
    }

    void onText(String message) {
        client.onTextMessage(message);
    }

    void onBinary(byte[] message) {
        client.onBinaryMessage(message);
    }

    void onClose(int code, String reason) {
        // Every close, whatever its code, goes to scheduleRetry with the code and reason; the
        // client gets no separate close notice.
        client.scheduleRetry(code, reason);
    }

    void onError(Exception e) {
        client.onError(e);
    }
}
