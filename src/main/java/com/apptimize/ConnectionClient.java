/*
 * Keeps one transport connection to the server URI through a small state machine (STOPPED,
 * STARTING, CONNECTING, CONNECTED, CLOSING, RETRY_PENDING) whose changes all happen while holding
 * this object's monitor. open starts the network monitor, connect moves to CONNECTING and calls
 * transport.connect, and onOpen marks the link CONNECTED and notifies the listener. Errors go
 * through onError to close, and scheduleRetry moves to RETRY_PENDING and arms a one-shot timer
 * whose task leads through onRetryTimer back to connect about 3 seconds later. Outgoing JSON is
 * compressed before sending, incoming binary frames are decompressed and parsed, and both
 * directions are written to FileLogger while connected. shutdown puts the client back in STOPPED,
 * from which open may start it again.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a JSON message connection to a server URI and reconnects after failures.
 */
public class ConnectionClient {
    /**
     * Tag passed to every Log2 call in this class.
     */
    static final String TAG = ConnectionClient.class.getSimpleName();

    /**
     * Message table for the log calls and the exception below, read by index; filled once by the
     * static initializer and never reassigned.
     */
    private static final String[] strings;

    static {
        // Each pass of the outer loop turns one character buffer into an interned string and
        // stores it in result[index]; the array holds 21 slots, matching the highest index read
        // below, strings[20].
        String[] result = new String[21];
        String[] target = result;
        int index = 0;
        String encoded = "";
        int step = -1;
        outer: while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int decoded;
            if (length == 1) {
                decoded = 0;
            } else {
                decoded = 1;
            }
            while (true) {
                if (decoded == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 8;
                                break;
                            case 1:
                                key = 39;
                                break;
                            case 2:
                                key = 72;
                                break;
                            case 3:
                                key = 115;
                                break;
                            default:
                                key = 31;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    decoded = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    // The step set by the previous pass picks the next slot: the first pass (step
                    // -1, the default case) fills slot 0, step k fills slot k + 1 and moves on to
                    // step k + 1, and step 19 fills slot 20, publishes the array and leaves the
                    // loop, so all 21 slots are written before any instance exists.
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = result;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = result;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = result;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = result;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = result;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            target = result;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            target[index] = value;
                            target = result;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue outer;
                        case 7:
                            target[index] = value;
                            target = result;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue outer;
                        case 8:
                            target[index] = value;
                            target = result;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue outer;
                        case 9:
                            target[index] = value;
                            target = result;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue outer;
                        case 10:
                            target[index] = value;
                            target = result;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue outer;
                        case 11:
                            target[index] = value;
                            target = result;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue outer;
                        case 12:
                            target[index] = value;
                            target = result;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue outer;
                        case 13:
                            target[index] = value;
                            target = result;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue outer;
                        case 14:
                            target[index] = value;
                            target = result;
                            index = 16;
                            encoded = "";
                            step = 15;
                            continue outer;
                        case 15:
                            target[index] = value;
                            target = result;
                            index = 17;
                            encoded = "";
                            step = 16;
                            continue outer;
                        case 16:
                            target[index] = value;
                            target = result;
                            index = 18;
                            encoded = "";
                            step = 17;
                            continue outer;
                        case 17:
                            target[index] = value;
                            target = result;
                            index = 19;
                            encoded = "";
                            step = 18;
                            continue outer;
                        case 18:
                            target[index] = value;
                            target = result;
                            index = 20;
                            encoded = "";
                            step = 19;
                            continue outer;
                        case 19:
                            target[index] = value;
                            strings = result;
                            break outer;
                        default:
                            target[index] = value;
                            target = result;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                decoded = 0;
            }
        }
    }

    /**
     * Built by the timer factory around a DataSourceCallback for this client; package-private so
     * other classes here can reach it.
     */
    final DataSource connector;
    private final Environment config;

    private final Transport transport;
    private final TimerFactory timerFactory;
    /**
     * Non-null only while a retry is armed; scheduleRetry replaces it and onRetryTimer and
     * shutdown cancel it and set it back to null.
     */
    private Timer timer = null;

    private final String url;
    /**
     * Registered with the environment's network monitor on every open.
     */
    private final StatusListener statusListener = new ReconnectListener(this);

    // Warning: Always lock object before assigning to member
    ConnectionState state = ConnectionState.STOPPED;

    // Warning: Always lock object before assigning to member
    private boolean reconnectScheduled = false;

    //
    // Listener will get all events from this client.
    //
    private ConnectionListener listener;

    //
    // Public Interface
    //
    public ConnectionClient(String url, final TransportFactory transportFactory, Environment config) {
        final int debugDepth = DashboardSession.debugDepth;
        // The headers list is empty, so the transport is created with no extra headers; the
        // callback gets this client so transport events can reach the handlers below.
        this.url = url;
        this.config = config;
        this.timerFactory = config.getTimerFactory();
        final List headers = Collections.emptyList();

        final TransportCallback callback = new TransportCallback(this);
        // URI.create throws IllegalArgumentException for a malformed url, so a bad address fails
        // here in the constructor rather than on the first connect.
        this.transport = transportFactory.create(URI.create(url), callback, headers);
        this.connector = config.getTimerFactory().createDataSource(new DataSourceCallback(this));
        if (debugDepth != 0) {
            Log2.counter++;
        }
    }

    public void open() {
        synchronized (this) {
            // open works only from STOPPED; calling it again while starting, connected or retrying
            // just logs a warning, so it cannot start a second monitor.
            if (state != ConnectionState.STOPPED) {
                Log2.warn(TAG, strings[0]);
                return;
            }

            state = ConnectionState.STARTING;
            startNetworkMonitor();
        }
    }

    /**
     * Adds the listener before starting the monitor, so the listener is already registered when
     * the monitor starts.
     */
    final void startNetworkMonitor() {
        config.getNetworkMonitor().addListener(statusListener);
        config.getNetworkMonitor().start();
    }

    final void stopNetworkMonitor() {
        config.getNetworkMonitor().stop();
    }

    /**
     * Starts connecting the transport unless the client has been stopped.
     */
    final void connect() {
        synchronized (this) {
            // The expected entry is from RETRY_PENDING via onRetryTimer; any other state is logged
            // but, except STOPPED, still proceeds to connect.
            if (state != ConnectionState.RETRY_PENDING) {
                Log2.warn(TAG, strings[19] + state);
            }

            // A shutdown may have happened while the retry timer was waiting; returning here keeps
            // a stopped client from opening a new transport.
            if (state == ConnectionState.STOPPED) {
                // We were stopped in the meantime, so don't set CONNECTING
                Log2.debug(TAG, strings[20]);
                return;
            }

            state = ConnectionState.CONNECTING;
            transport.connect();
        }
    }

    /**
     * Closes the connection or aborts a pending connection attempt.
     */
    public void close() {
        final int debugDepth = DashboardSession.debugDepth;

        synchronized (this) {
            // close is a no-op once stopped; only shutdown and open move the client out of or into
            // STOPPED.
            if (state == ConnectionState.STOPPED) {
                // Already shut down, no further changes possible
                return;
            }

            // While a connect is in flight, the attempt is handed to scheduleRetry, which moves
            // the state on to RETRY_PENDING and arms the retry timer; that call runs while this
            // method still holds the monitor.
            if (state == ConnectionState.CONNECTING) {
                // Abort reconnection attempt
                FileLogger.disable();
                state = ConnectionState.CLOSING;
                this.scheduleRetry(-1234567, strings[1]);
                if (debugDepth == 0) {
                    return;
                }
            }

            // From CONNECTED the transport is asked to close and the state stays CLOSING; other
            // states such as STARTING or RETRY_PENDING fall through to the debug log without
            // changing anything.
            if (state == ConnectionState.CONNECTED) {
                FileLogger.disable();
                state = ConnectionState.CLOSING;
                transport.close();
                if (debugDepth == 0) {
                    return;
                }
            }

            Log2.debug(TAG, strings[2]);
        }
    }

    /**
     * Closes the transport and marks the client as stopped.
     */
    public void shutdown() {
        synchronized (this) {
            // Runs in any state, even STOPPED; STOPPED is set before the timer is cancelled, and
            // because onRetryTimer takes the same lock, a retry task that fires now waits and then
            // finds STOPPED in connect and returns.
            FileLogger.disable();

            // Actually close the connection
            transport.close();

            // Mark client as shut down.
            state = ConnectionState.STOPPED;

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            stopNetworkMonitor();
        }
    }

    /**
     * Sends the JSON message through the transport if connected.
     *
     * @param json
     */
    public void send(final JSONObject json) {
        synchronized (this) {
            // Only the state check is locked; compression and sending run after the lock is
            // released, so the state can change between the check and transport.send.
            if (state != ConnectionState.CONNECTED) {
                Log2.warn(TAG, strings[7] + json.toString());
                return;
            }
        }

        FileLogger.writeEntry("", json);
        try {
            // The JSON text is compressed into bytes and sent as a binary frame; an IOException
            // from compressing or sending is logged and the message is dropped without a retry.
            final byte[] encoded = CodecUtil.compressString(json.toString());
            transport.send(encoded);
        } catch (final IOException e) {
            Log2.error(TAG, strings[8], e);
        }
    }

    final void onOpen() {
        synchronized (this) {
            // A transport that opens after shutdown is closed at once; one that opens during
            // CLOSING is ignored and leaves the state unchanged.
            if (state == ConnectionState.STOPPED) {
                // Client is dead, make sure transport disconnects too.
                this.transport.close();
                return;
            }

            if (state == ConnectionState.CLOSING) {
                return;
            }

            if (state != ConnectionState.CONNECTING) {
                Log2.warn(TAG, strings[18] + state);
            }

            // Clearing the flag lets the next failure log a fresh reconnect message in
            // logReconnect and logError.
            reconnectScheduled = false;

            state = ConnectionState.CONNECTED;
            FileLogger.enable();
        }

        // The listener is called after the lock is released, and listener is used without a null
        // check, so setListener must run before the transport can open.
        Log2.verbose(TAG, strings[17]);
        listener.onOpen();
    }

    /**
     * Called when the retry timer fires; connects again.
     */
    final void onRetryTimer() {
        synchronized (this) {
            // Cancels and drops the fired timer before connecting, so a later scheduleRetry starts
            // from timer == null.
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            connect();
        }
    }

    void onError(final Exception ex) {
        // The error is logged according to the current state first, since close may change that
        // state.
        logError(ex);
        close();
    }

    public void setListener(final ConnectionListener listener, final boolean startConnection) {
        synchronized (this) {
            // A client takes exactly one listener for its lifetime; a second call throws even with
            // the same listener.
            if (this.listener != null) {
                throw new IllegalStateException(strings[6]);
            }
            this.listener = listener;
            // With startConnection true, open runs while this lock is still held, so no transport
            // event can be handled between setting the listener and starting.
            if (startConnection) {
                open();
            }
        }
    }

    /**
     * Handles a text message from the transport while connected.
     */
    void onTextMessage(final String message) {
        synchronized (this) {
            // Messages that arrive outside CONNECTED are logged and dropped; as in send, the check
            // is the only locked part.
            if (state != ConnectionState.CONNECTED) {
                Log2.debug(TAG, strings[12] + message);
                return;
            }
        }
        try {
            // Text frames are parsed as plain JSON, unlike binary frames, which are decompressed
            // first; a parse failure is logged and the message is dropped.
            final JSONObject json = new JSONObject(message);
            FileLogger.writeEntry("", json);
            listener.onMessage(json);
        } catch (final JSONException e) {
            Log2.error(TAG, strings[13], e);
        }
    }

    /**
     * Handles an encoded binary message from the transport while connected.
     */
    void onBinaryMessage(final byte[] message) {
        synchronized (this) {
            if (state != ConnectionState.CONNECTED) {
                Log2.debug(TAG, strings[14]);
                return;
            }
        }
        try {
            // Binary frames go through CodecUtil.decompressString before JSON parsing; a
            // decompression IOException is logged only at verbose level, while bad JSON is logged
            // as an error.
            final JSONObject json = new JSONObject(CodecUtil.decompressString(message));
            FileLogger.writeEntry("", json);
            listener.onMessage(json);
        } catch (final IOException e) {
            Log2.verbose(TAG, strings[16]);
        } catch (final JSONException e) {
            Log2.error(TAG, strings[15], e);
        }
    }

    public boolean isConnected() {
        // Reads state without the lock, so the answer can be stale by the time the caller acts on
        // it.
        return (state == ConnectionState.CONNECTED);
    }

    //
    // Reconnection logic
    //
    private synchronized void logReconnect() {
        // Returns without logging during CLOSING or STOPPED, and also when a reconnect was already
        // logged for the current CONNECTING attempt, so repeated failures of one attempt log once.
        if (state == ConnectionState.CLOSING) {
            // Currently in a graceful shutdown, don't interfere
            return;
        } else if (state == ConnectionState.STOPPED) {
            // Currently shutting down, don't interfere
            return;
        } else if (reconnectScheduled && (state == ConnectionState.CONNECTING)) {
            // Already waiting for reconnect
            return;
        }

        reconnectScheduled = true;
        final String reconnectCodeText = (state == ConnectionState.CONNECTING && DashboardSession.debugDepth == 0) ? strings[10] : strings[11];
        Log2.info(TAG, reconnectCodeText + strings[9]);
    }

    void scheduleRetry(final int wsErrorCode, final String message) {
        ConnectionListener connectionListener = null;
        try {
            synchronized (this) {
                // The listener is captured under the lock and notified in the finally block after
                // the lock is released, even on the early STOPPED return; when called from close,
                // the caller still holds the monitor during that notification.
                connectionListener = listener;
                // A stopped client never gets a retry timer; the network monitor is stopped
                // instead.
                if (state == ConnectionState.STOPPED) {
                    // Currently shutting down, don't interfere
                    stopNetworkMonitor();
                    return;
                }

                logReconnect();

                // Set before the timer is armed, so connect sees RETRY_PENDING when the retry task
                // leads back to it.
                state = ConnectionState.RETRY_PENDING;

                if (timer != null) {
                    timer.cancel();
                }

                // Any earlier timer is cancelled first, so at most one retry is pending; the new
                // one-shot task fires after 3000 ms.
                timer = timerFactory.newTimer();
                timer.schedule(new RetryTask(this), 3000L);
            }
        } finally {
            if (connectionListener != null) {
                connectionListener.onRetryScheduled();
            }
        }
    }

    private synchronized void logError(final Exception ex) {
        // Errors during CLOSING or STOPPED are expected and logged at debug; errors in any state
        // other than CONNECTING are logged as errors; during CONNECTING only the first error is
        // logged, at info, and it sets reconnectScheduled.
        if (state == ConnectionState.CLOSING || state == ConnectionState.STOPPED) {
            Log2.debug(TAG, strings[3], ex);
        } else if (state != ConnectionState.CONNECTING) {
            Log2.error(TAG, strings[5], ex);
        } else if (!reconnectScheduled) {
            reconnectScheduled = true;
            Log2.info(TAG, strings[4]);
        }
    }

    String getUrl() {
        return this.url;
    }
}
