package com.apptimize.stubs;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * STAND-IN, for tests and the example only: a plain stand-in for the dashboard server, the server that commands
 * devices over a WebSocket link. It listens on a free loopback port, accepts the device's connection, keeps each
 * frame it receives (text as a String, binary as a byte[]) and sends a text frame it is given.
 */
public class DashboardServer extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicInteger opens = new AtomicInteger();
    private final AtomicInteger closes = new AtomicInteger();
    private final List<Object> frames = new CopyOnWriteArrayList<Object>();

    public DashboardServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts the server and returns its URL ("ws://127.0.0.1:port/"). */
    public String startAndGetUrl() throws InterruptedException {
        start();
        started.await(5, TimeUnit.SECONDS);
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    /** Sends a text frame to every connected device. */
    public void sendText(String frame) {
        for (WebSocket connection : getConnections()) {
            connection.send(frame);
        }
    }

    public int getOpens() {
        return opens.get();
    }

    public int getCloses() {
        return closes.get();
    }

    public List<Object> getFrames() {
        return frames;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        opens.incrementAndGet();
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        closes.incrementAndGet();
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        frames.add(message);
    }

    @Override
    public void onMessage(WebSocket connection, ByteBuffer message) {
        byte[] data = new byte[message.remaining()];
        message.get(data);
        frames.add(data);
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
    }
}
