/*
 * Relays state between an app's processes over Android Messengers. Other processes register a
 * reply Messenger, then receive saved bundles or a pause signal. They can also ask for the single
 * active slot and report values whose csv is compared with the one computed here. getMessenger
 * creates the hub's Messenger, which routes to a HubHandler on a MessageThread looper. All
 * handlers share the registered pids and their Messengers, the latest bundle per namespace and
 * name, the pids seen per key, the pause flag and the active pid. Before broadcasts, pids that are
 * no longer running are dropped.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ProcessMessengerHub extends MessengerHandler {
    static final String TAG = ProcessMessengerHub.class.getSimpleName();

    private final Flags listener;
    private MessageThread runtime;

    private final Context context;

    private final int ownPid;

    private final ApptimizeCore sink;

    /**
     * Pids that have registered. pruneDeadProcesses walks this set and removes the matching
     * Messenger as well.
     */
    private Set<Integer> registeredPids = new HashSet<Integer>();

    private Map<Integer, Messenger> messengersByPid = new HashMap<Integer, Messenger>();

    /**
     * Holds the most recent broadcast bundle for each namespace and bundle name; each new
     * registrant receives these unless the hub is paused.
     */
    private Map<String, Bundle> lastBundles = new HashMap<String, Bundle>();

    private Messenger messenger = null;

    /**
     * Once pauseAll sets this, new registrants get a pause message instead of the saved bundles.
     */
    private boolean paused = false;

    /**
     * A mapping from key to the set of pids that have used that key.
     */
    private Map<String, Set<Integer>> pidsByKey = new HashMap<String, Set<Integer>>();

    /**
     * The pid holding the active slot; 0 means no pid holds it.
     */
    private int activePid = 0;

    /**
     * Create the hub to manage cross-process messages.
     */
    public ProcessMessengerHub(ApptimizeCore sink, Context context, Flags listener) {
        this.sink = sink;
        this.context = context;
        this.listener = listener;

        this.ownPid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        if (messenger == null) {
            runtime = MessageThread.create();
            this.messenger = new Messenger(new HubHandler(this, runtime.getLooper()));
        }
        return messenger;
    }

    private Set<Integer> getPidsFor(String key) {
        if (!pidsByKey.containsKey(key)) {
            pidsByKey.put(key, new HashSet<Integer>());
        }
        return pidsByKey.get(key);
    }

    private void sendSafely(Messenger messenger, Message message) {
        // Retry up to three times when the exception is of the retryable type.
        boolean needsRetry = true;
        // Example: two retryable failures followed by a success make three sends with about 60 ms
        // of sleep. A non-retryable error, or any error below SDK 15, is logged once and ends the
        // loop. A third retryable failure ends the loop without logging.
        for (int i = 0; needsRetry && i < 3; i += 1) {
            needsRetry = false;
            try {
                // A copy each time: a Messenger of this process queues the very message it is given.
                messenger.send(Message.obtain(message));
            } catch (RemoteException ex) {
                if (Build.VERSION.SDK_INT >= 15 && RetryableExceptions.retryableType.isAssignableFrom(ex.getClass())) {
                    needsRetry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ex2) {
                        // Keep trying
                    }
                } else {
                    Log2.error(TAG, strings[0], ex);
                }
            }
        }
    }

    /**
     * Registering the same pid again replaces its stored reply Messenger. The ack is sent first,
     * so a registrant sees it before any pause message or bundle.
     */
    public void handleRegister(Message message) {
        int pid = message.getData().getInt(strings[13]);
        registeredPids.add(pid);
        messengersByPid.put(pid, message.replyTo);

        Message ack = Message.obtain();
        ack.what = 4;
        sendSafely(message.replyTo, ack);

        if (paused) {
            Message pause = Message.obtain();
            pause.what = 5;
            sendSafely(message.replyTo, pause);
            return;
        }

        for (Map.Entry<String, Bundle> entry : lastBundles.entrySet()) {
            Message bundleMsg = Message.obtain();
            bundleMsg.what = 2;
            bundleMsg.setData(entry.getValue());
            sendSafely(message.replyTo, bundleMsg);
        }
    }

    @Override
    public void handleUpdate(Message message) {
        Bundle bundle = message.getData();
        String key = bundle.getString(strings[1]);
        String name = bundle.getString(strings[2]);
        long csv = bundle.getLong(strings[6]);
        Object[] stringArgs = (Object[]) bundle.getSerializable(strings[5]);
        ValueListener sigListener = this.sink.getListener(key);
        int pid = bundle.getInt(strings[4]);
        // The sender is recorded first, so a size of one below means only the sender has used this
        // key since the last broadcastChange.
        getPidsFor(key).add(pid);
        if (pid != ownPid) {
            long ourCsv = sigListener.computeCsv(name, stringArgs);
            // Example: the set is empty, pid 200 reports csv 5, and ours is 7. The set becomes
            // {200}, a mismatch is reported and our pid is added. A second mismatch from 200 is
            // then not reported until the set is cleared.
            if (getPidsFor(key).size() == 1 && csv != ourCsv) {
                // Add our own pid to the set
                getPidsFor(key).add(ownPid);
                Log2.warn(TAG, String.format(strings[3], name, key, Arrays.toString(stringArgs), csv, ourCsv));
                listener.report(ErrorType.CROSS_PROCESS_MISMATCH, new MismatchReport(this, key, name, stringArgs, csv, ourCsv));
            }
        }
        // Runs for every update, whether or not the values match, including updates from this
        // process.
        sigListener.getHandle().done();
    }

    @Override
    public void handleBroadcast(Message message) {
        // Message.obtain copies the incoming message, so its data bundle is forwarded with what
        // set to 2.
        Message bundleMsg = Message.obtain(message);
        bundleMsg.what = 2;

        pruneDeadProcesses();

        for (Map.Entry<Integer, Messenger> entry : messengersByPid.entrySet()) {
            sendSafely(entry.getValue(), bundleMsg);
        }

        Bundle bundle = message.getData();
        String bundleName = bundle.getString(strings[10]);
        String namespace = bundle.getString(strings[9]);
        String key = namespace + "" + bundleName;
        // A later broadcast with the same namespace and name replaces the stored bundle.
        lastBundles.put(key, bundle);
    }

    final void handleActivate(Message message) {
        Message msg = Message.obtain();
        msg.what = 3;
        msg.arg1 = 0;

        // Example: with activePid 0, pid 300 is granted the slot and gets arg1 1. Pid 400 then
        // gets 0 until 300 deactivates, while 300 asking again still gets 1.
        if (activePid == message.arg1 || activePid == 0) {
            activePid = message.arg1;
            msg.arg1 = 1;
        }

        sendSafely(message.replyTo, msg);
    }

    final void handleDeactivate(Message message) {
        // Only the current holder can release the slot; requests from any other pid are ignored.
        if (activePid == message.arg1) {
            activePid = 0;
        }
    }

    final void pauseAll() {
        // Repeated calls send nothing further.
        if (!paused) {
            paused = true;
            Message pause = Message.obtain();
            pause.what = 5;
            for (Map.Entry<Integer, Messenger> entry : messengersByPid.entrySet()) {
                sendSafely(entry.getValue(), pause);
            }
        }
    }

    /**
     * Clears the set of pids that have been seen for this key
     * and broadcasts that a change has occurred for this key.
     */
    @Override
    public void broadcastChange(String key, long csv) {
        pruneDeadProcesses();

        Bundle bundle = new Bundle();
        bundle.putString(strings[12], key);
        bundle.putLong(strings[11], csv);

        Message message = Message.obtain();
        message.what = 1;
        message.setData(bundle);

        // Example: the key has been seen only by pid 200, and pids 200, 300 and ours are
        // registered; only 300 gets the message. If 300 had also used the key, both 200 and 300
        // would get it.
        for (Map.Entry<Integer, Messenger> entry : messengersByPid.entrySet()) {
            // Filter out if it's our own pid or if it's the only pid that has used this key.
            if (entry.getKey().equals(ownPid) || isOnlyActiveFor(entry.getKey(), key)) {
                continue;
            }
            sendSafely(entry.getValue(), message);
        }
        // Clearing afterwards restarts the per-key tracking that handleUpdate uses for its
        // mismatch check.
        getPidsFor(key).clear();
    }

    private void pruneDeadProcesses() {
        ActivityManager activityManager = (ActivityManager) this.context.getSystemService(strings[8]);
        List<android.app.ActivityManager.RunningAppProcessInfo> allProcesses = activityManager.getRunningAppProcesses();
        // When there is no process list, nothing is pruned.
        if (allProcesses == null) {
            Log2.warn(TAG, strings[7]);
            return;
        }
        Set<Integer> allPids = new HashSet<Integer>();
        for (ActivityManager.RunningAppProcessInfo info : allProcesses) {
            allPids.add(info.pid);
        }
        Iterator<Integer> it = registeredPids.iterator();
        while (it.hasNext()) {
            Integer pid = it.next();
            if (!allPids.contains(pid)) {
                // Removing through the iterator keeps the loop valid, and the second removal keeps
                // the two collections in step.
                it.remove();
                messengersByPid.remove(pid);
            }
        }
    }

    /**
     * Through getPidsFor, this also creates an empty set for key if none exists.
     */
    private boolean isOnlyActiveFor(int pid, String key) {
        return getPidsFor(key).size() == 1
                && getPidsFor(key).contains(pid);
    }

    /**
     * Bundle keys, log messages and the service name are read from here by index, so entries must
     * keep their positions.
     */
    static final String[] strings = {
            /*0*/ "",
            /*1*/ "",
            /*2*/ "",
            /*3*/ "",
            /*4*/ "",
            /*5*/ "",
            /*6*/ "",
            /*7*/ "",
            /*8*/ "",
            /*9*/ "",
            /*10*/ "",
            /*11*/ "",
            /*12*/ "",
            /*13*/ "",
    };
}
