/*
 * Coordinates one core object per process. It keeps listeners by id, runs shared work under a
 * storage lock, passes tracking calls to a dispatcher and passes messages to a messenger bridge.
 * The constructor installs a no-op lock, a null dispatcher and a client bridge. start, given an
 * Application context, replaces them with a file-backed lock, a dispatcher it starts at once, and
 * either a hub or a client bridge depending on whether this is the service process. Until start
 * succeeds, getMessenger returns null, recordTimestamp does nothing and isMainService reports
 * true.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ApptimizeCore {
    private static final String TAG;
    /**
     * serviceChecked and serviceProcess are static, so the process-name comparison runs at most
     * once per class load and every instance in the process shares its result.
     */
    private static boolean serviceChecked;
    private static boolean serviceProcess;
    public static int sessionId;
    /**
     * Set by the first shutdown call, so the dispatcher is shut down at most once no matter how
     * often shutdown is called.
     */
    private boolean closed = false;
    private Context context;
    private Flags host;
    private Map<String, ValueListener> listeners;
    private boolean started;
    private MessengerHandler serviceBridge;
    private StorageLock storage;
    private Dispatcher tracker;

    /**
     * These placeholders let tracking, locking and messaging calls made before start reach
     * harmless implementations instead of failing on null fields.
     */
    public ApptimizeCore(Flags host) {
        this.started = false;
        this.host = host;
        this.storage = new NoOpStorageLock();
        this.listeners = new HashMap();
        this.tracker = new NullDispatcher(this);
        this.serviceBridge = new MessengerClient();
    }

    /**
     * A second registration under the same id replaces the earlier listener, and getListener
     * returns null for an id that was never registered.
     */
    public void registerListener(String id, ValueListener listener) {
        this.listeners.put(id, listener);
    }

    public void start(Context context) {
        MessengerHandler messengerPort;
        // Only an Application context is accepted. Any other Context, such as an Activity, reaches
        // the IllegalArgumentException below and leaves the placeholders in place.
        if (context instanceof Application) {
            this.context = context;
            this.storage = new FileStorageLock(new File(context.getFilesDir(), messages[2]));
            // started must be true before isMainService is called, because isMainService returns
            // true without checking while started is false, and every process would then build a
            // hub.
            this.started = true;
            if (isMainService()) {
                messengerPort = new ProcessMessengerHub(this, context, this.host);
            } else {
                messengerPort = new MessengerClient();
            }
            this.serviceBridge = messengerPort;
            this.tracker = new MessageDispatcher(this, context, this.host);
            this.tracker.start();
            return;
        }
        throw new IllegalArgumentException(messages[3]);
    }

    public Messenger getMessenger() {
        if (!this.started) {
            return null;
        }
        return this.serviceBridge.getMessenger();
    }

    public boolean isStarted() {
        return this.started;
    }

    public boolean isMainService() {
        // Before start there is no context for looking up process names, so the current process is
        // assumed to be the main one.
        if (!this.started) {
            return true;
        }
        if (!serviceChecked) {
            serviceProcess = DeviceUtils.getServiceProcessName(this.context, ApptimizeService.class.getName()).equals(DeviceUtils.getCurrentProcessName(this.context));
            serviceChecked = true;
        }
        return serviceProcess;
    }

    public void verifyService() {
        if (!isMainService()) {
            Log2.warn(TAG, messages[0], new Exception());
            this.host.report(ErrorType.WRONG_PROCESS, new Exception());
        }
    }

    /**
     * The runnable runs while the storage lock is held, and unlock runs in finally even if the
     * runnable throws. An IOException from lock or unlock is logged and reported as LOCK_FAILED
     * instead of being propagated, so the caller cannot tell whether the runnable ran.
     */
    public void runExclusive(Runnable runnable) {
        try {
            this.storage.lock();
            try {
                runnable.run();
            } finally {
                this.storage.unlock();
            }
        } catch (IOException e) {
            Log2.warn(TAG, messages[1], e);
            this.host.report(ErrorType.LOCK_FAILED, e);
        }
    }

    public void trackEvent(String event, String arg, long timestamp, Object[] args) {
        this.tracker.trackEvent(event, arg, timestamp, args);
    }

    public void trackError(String event, String arg, long timestamp, Object[] args) {
        this.tracker.trackError(event, arg, timestamp, args);
    }

    /**
     * Incoming messages go to handleUpdate and outgoing ones, from sendMessage, go to
     * handleBroadcast, each on whichever bridge is installed at the time.
     */
    void deliverMessage(Message msg) {
        this.serviceBridge.handleUpdate(msg);
    }

    public void sendMessage(Message msg) {
        this.serviceBridge.handleBroadcast(msg);
    }

    public void recordTimestamp(String name, long timestamp) {
        if (this.started) {
            this.serviceBridge.broadcastChange(name, timestamp);
        }
    }

    public void submit(StatusListener statusListener) {
        this.tracker.submit(statusListener);
    }

    public void flush() {
        this.tracker.flush();
    }

    public void stopTracking() {
        this.tracker.stopTracking();
    }

    public int getState() {
        return this.tracker.getState();
    }

    ValueListener getListener(String appId) {
        return this.listeners.get(appId);
    }

    public void shutdown() {
        if (!this.closed) {
            this.closed = true;
            this.tracker.shutdown();
        }
    }

    private static final String[] messages;

    static {
        // String constants are stored XOR-encoded and decoded once at class load.
        String[] strings = {"", "", "", ""};
        for (int n = 0; n < strings.length; n++) {
            char[] chars = strings[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 29;
                        break;
                    case 1:
                        key = 124;
                        break;
                    case 2:
                        key = 76;
                        break;
                    case 3:
                        key = 65;
                        break;
                    default:
                        key = 104;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
        messages = strings;
        TAG = ApptimizeCore.class.getSimpleName();
        serviceProcess = false;
        serviceChecked = false;
    }
}
