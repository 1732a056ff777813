/*
 * Runs the Transport contract on Java-WebSocket clients. connect replaces the current client, send
 * writes to whichever client is current, and each inner Client forwards its events to the one
 * callback only while it is still the current client. connect and close are synchronized with each
 * other, while send reads the volatile field without locking.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The transport over a WebSocket (Java-WebSocket). A client connects only once, so each connect() makes a new one;
 * what an earlier client reports afterwards is dropped.
 */
class WebSocketTransport implements Transport {
    private final URI uri;
    private final TransportCallback callback;
    /**
     * Volatile so send and the clients' own event threads see the latest client without taking the
     * transport's lock.
     */
    private volatile Client client;

    WebSocketTransport(URI uri, TransportCallback callback) {
        this.uri = uri;
        this.callback = callback;
    }

    @Override
    public synchronized void connect() {
        if (client != null) {
            // The old client is closed before being replaced; its events reach the callback only
            // while it is still the field's value.
            client.close();
        }
        client = new Client(uri);
        // A daemon thread does not keep the JVM alive on its own.
        client.setDaemon(true);
        client.connect();
    }

    @Override
    public synchronized void close() {
        // The field keeps pointing at the closed client rather than becoming null.
        if (client != null) {
            client.close();
        }
    }

    @Override
    public void send(byte[] data) throws IOException {
        // Reading the field once into a local keeps the null check and the send on the same client
        // even if connect swaps it meanwhile.
        Client current = client;
        if (current == null) {
            throw new IOException("not connected");
        }
        try {
            current.send(data);
        } catch (WebsocketNotConnectedException e) {
            // The library's unchecked not-connected error is wrapped so callers handle only
            // IOException.
            throw new IOException(e);
        }
    }

    private class Client extends WebSocketClient {
        Client(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (client == this) {
                callback.onOpen();
            }
        }

        @Override
        public void onMessage(String message) {
            if (client == this) {
                callback.onText(message);
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            if (client == this) {
                // Copies the bytes between position and limit into a new array for the callback.
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                callback.onBinary(data);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (client == this) {
                callback.onClose(code, reason);
            }
        }

        @Override
        public void onError(Exception e) {
            if (client == this) {
                callback.onError(e);
            }
        }
    }
}
