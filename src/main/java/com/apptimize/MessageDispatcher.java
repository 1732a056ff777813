/*
 * Relays this process's tracking operations to the hub and applies the hub's replies. start spins
 * up a MessageThread, builds the reply messenger on its looper and binds the service. Until a
 * messenger is present, send keeps messages in pending; onConnected sends a REGISTER carrying this
 * pid first and then replays the queued messages in their original order. Every message carries
 * the pid, so handleMessage can skip echoes of its own operations and track the hub's state
 * replies. Methods that touch pending, the connection or the thread are synchronized on this
 * instance.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The client side of the cross-process relay, in every process (the service process too).
 * It binds to ApptimizeService, registers this process with the hub and sends it the operations;
 * the hub's replies come back through LooperHandler and run on {@link #queue}.
 * The Bundle keys are the hub's own, so that each side reads what the other wrote.
 */
class MessageDispatcher implements Dispatcher {
    static final String TAG = MessageDispatcher.class.getSimpleName();
    /**
     * The queue is a single thread shared by all instances, so hub messages are handled one at a
     * time in the order they arrive.
     */
    static Executor queue = Executors.newSingleThreadExecutor();

    private final ApptimizeCore core;
    private final Context context;
    private final Flags reporter;
    private final int pid;
    /**
     * This is volatile because it is cleared on disconnect and shutdown while send reads it under
     * the lock.
     */
    volatile Messenger messenger;
    private MessageThread thread;
    private Messenger replyTo;
    private MessengerConnection connection;
    /**
     * Pending is guarded by this object's monitor; it fills while no messenger is present.
     */
    private final List<Message> pending = new ArrayList<Message>();
    /**
     * The state is written by handleMessage on the queue thread and read by getState from any
     * thread, hence volatile.
     */
    private volatile int state = STATE_IDLE;

    MessageDispatcher(ApptimizeCore core, Context context, Flags reporter) {
        this.core = core;
        this.context = context;
        this.reporter = reporter;
        this.pid = android.os.Process.myPid();
    }

    @Override
    public synchronized void start() {
        // MessageThread.create starts the thread first, so getLooper has a looper to return for
        // the reply handler.
        this.thread = MessageThread.create();
        this.replyTo = new Messenger(new LooperHandler(this, this.thread.getLooper()));
        this.connection = new MessengerConnection(this);
        // BIND_AUTO_CREATE starts the service if it is not running; the connection object receives
        // the connect and disconnect callbacks.
        this.context.bindService(new Intent(this.context, ApptimizeService.class), this.connection, Context.BIND_AUTO_CREATE);
    }

    synchronized void onConnected() {
        // The queue is copied and cleared before sending, because send adds back to pending if the
        // messenger is still null, and changing the list while iterating it would throw.
        List<Message> queued = new ArrayList<Message>(this.pending);
        this.pending.clear();
        // REGISTER goes out before any queued message, so the hub learns this pid before it
        // receives the operations.
        Message register = Message.obtain(null, HubHandler.REGISTER);
        register.getData().putInt(ProcessMessengerHub.strings[13], this.pid);
        send(register);
        for (Message message : queued) {
            send(message);
        }
    }

    synchronized void onDisconnected() {
        this.messenger = null;
        // After a disconnect, send goes back to queueing and the state drops to idle until the hub
        // answers again.
        this.state = STATE_IDLE;
    }

    // Sends to the hub, or keeps the message until the service is connected.
    private synchronized void send(Message message) {
        // replyTo is set on every message, queued ones too, so replies always come back to this
        // process's looper handler.
        message.replyTo = this.replyTo;
        if (this.messenger == null) {
            this.pending.add(message);
            return;
        }
        try {
            this.messenger.send(message);
        } catch (RemoteException e) {
            Log2.warn(TAG, "Could not send to the service process", e);
            this.reporter.report(ErrorType.GENERAL, e);
        }
    }

    /**
     * Builds one operation message whose Bundle carries the key under the caller's key name, the
     * name, the serialized args, the csv value and this pid. UPDATE stores the name under hub key
     * 2, and every other kind uses hub key 10.
     */
    private Message operation(int what, String keyName, String key, String name, long csv, Object[] args) {
        Message message = Message.obtain(null, what);
        Bundle data = message.getData();
        data.putString(keyName, key);
        // The name's key depends on the kind, so each side must use the same index for the same
        // message kind.
        data.putString(ProcessMessengerHub.strings[what == HubHandler.UPDATE ? 2 : 10], name);
        data.putSerializable(ProcessMessengerHub.strings[5], args);
        data.putLong(ProcessMessengerHub.strings[6], csv);
        // This pid lets the receiving side recognize and skip its own operations.
        data.putInt(ProcessMessengerHub.strings[4], this.pid);
        return message;
    }

    @Override
    public void trackEvent(String key, String name, long csv, Object[] args) {
        send(operation(HubHandler.UPDATE, ProcessMessengerHub.strings[1], key, name, csv, args));
    }

    @Override
    public void trackError(String key, String name, long csv, Object[] args) {
        // This writes the same hub keys, 9, 10, 5 and 4, that handleMessage case 2 reads.
        send(operation(HubHandler.BROADCAST, ProcessMessengerHub.strings[9], key, name, csv, args));
    }

    @Override
    public void submit(StatusListener statusListener) {
        Message message = Message.obtain(null, HubHandler.ACTIVATE);
        // Only the pid is sent, in arg1; the status listener is not passed on.
        message.arg1 = this.pid;
        send(message);
    }

    @Override
    public void flush() {
        send(Message.obtain(null, HubHandler.PAUSE));
    }

    @Override
    public synchronized void stopTracking() {
        Message message = Message.obtain(null, HubHandler.DEACTIVATE);
        message.arg1 = this.pid;
        send(message);
        // An active state drops back to registered at once, without waiting for the hub; any other
        // state is left as it is.
        if (this.state == STATE_ACTIVE) {
            this.state = STATE_REGISTERED;
        }
    }

    @Override
    public int getState() {
        return this.state;
    }

    @Override
    public synchronized void shutdown() {
        // This must follow start, because it uses the connection and thread that start created;
        // afterwards the messenger is null, so later sends only queue.
        this.context.unbindService(this.connection);
        this.messenger = null;
        this.thread.quit();
    }

    /**
     * Runs on {@link #queue}: a message from the hub.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 2: {
                // Another process's operation: apply it here too.
                Bundle data = msg.getData();
                // An operation from this same pid was already applied locally, so applying it
                // again would count it twice.
                if (data.getInt(ProcessMessengerHub.strings[4]) == this.pid) {
                    break;
                }
                ValueListener listener = this.core.getListener(data.getString(ProcessMessengerHub.strings[9]));
                if (listener != null) {
                    listener.computeCsv(data.getString(ProcessMessengerHub.strings[10]), (Object[]) data.getSerializable(ProcessMessengerHub.strings[5]));
                }
                break;
            }
            case 3:
                // Only arg1 equal to 1 marks the state active; any other value leaves the state
                // unchanged.
                if (msg.arg1 == 1) {
                    this.state = STATE_ACTIVE;
                }
                break;
            case 4:
                this.state = STATE_REGISTERED;
                break;
            case 5:
                this.state = STATE_PAUSED;
                break;
            default:
                // 1: a change in the service process; nothing here keeps a copy to refresh.
                break;
        }
    }
}
