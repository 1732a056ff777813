/*
 * Queues Runnables for the UI thread and runs them in order, either when a handler message arrives
 * or earlier when flush drains the queue. It also tracks the current Activity through a weak
 * reference. Listeners that need an Activity wait in a held list until setCurrentActivity supplies
 * one, and attach listeners are kept per view in a weak map.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs the visual work on the UI thread, in order, and knows the current Activity.
 * Posted work can be drained at once (flush/prepare), so values are read after the updates that came before.
 */
public class EventBuffer {
    static int mode;
    static int guard;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OwnerCallback owner = new OwnerCallback(this);
    private final Queue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
    private final List<ActivityListener> held = new ArrayList<ActivityListener>();
    private final Map<View, ViewStateListener> observed = new WeakHashMap<View, ViewStateListener>();
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

    public EventBuffer() {
    }

    /**
     * The item goes into the shared queue, not into the handler message, which calls
     * owner.notifyOwner instead; a flush on the UI thread can therefore run the item before that
     * message is handled.
     */
    public void post(Runnable runnable) {
        queue.add(runnable);
        handler.post(new Runnable() {
            @Override
            public void run() {
                owner.notifyOwner();
            }
        });
    }

    public void dispatch(Runnable runnable) {
        if (DeviceUtils.isMainThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /**
     * Runs on the UI thread; if no Activity is live, the listener is held and called later by
     * setCurrentActivity.
     */
    public void enqueue(final ActivityListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                Activity activity = currentActivity.get();
                if (activity != null) {
                    listener.onActivity(activity);
                } else {
                    held.add(listener);
                }
            }
        });
    }

    public void verifyThread() {
        if (!DeviceUtils.isMainThread()) {
            throw new IllegalStateException("not on the main thread");
        }
    }

    public void verifyActivity(Activity activity) {
        if (activity != currentActivity.get()) {
            throw new IllegalStateException("not the current activity: " + activity);
        }
    }

    public void verifyState() {
        verifyThread();
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        verifyThread();
        currentActivity = new WeakReference<Activity>(activity);
        // Copying the list and then clearing it means each held listener is called exactly once,
        // even if a listener's call leads back here.
        List<ActivityListener> listeners = new ArrayList<ActivityListener>(held);
        held.clear();
        for (ActivityListener listener : listeners) {
            listener.onActivity(activity);
        }
    }

    public void releaseActivity(Activity activity) {
        // Compared by identity, so releasing an older Activity after a newer one was set leaves
        // the newer one current.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<Activity>(null);
        }
    }

    public void flush() {
        verifyThread();
        handleCallback();
    }

    public void prepare() {
        flush();
    }

    public void observe(View view, ViewStateListener listener) {
        // Replacing a view's listener detaches the old one, so each view carries only the latest
        // listener set here.
        ViewStateListener old = observed.put(view, listener);
        if (old != null) {
            view.removeOnAttachStateChangeListener(old);
        }
        view.addOnAttachStateChangeListener(listener);
    }

    /**
     * Drains in insertion order until the queue is empty, including items added while it runs.
     */
    public void handleCallback() {
        Runnable runnable;
        while ((runnable = queue.poll()) != null) {
            runnable.run();
        }
    }
}
