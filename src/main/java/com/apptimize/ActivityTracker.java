/*
 * Receives every Activity lifecycle callback from the Application and hands each one first to its
 * internal adapter, then to the callbacks added through addListener in the order they were added.
 * The static markForeground and markBackground update the foreground flag and the started set
 * under the tracker's monitor, and call app-state listeners only after releasing it. Activities
 * are held only weakly, in the set and in the current reference, so tracking does not keep a
 * finished Activity reachable.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's lifecycle: the started Activities, foreground/background and the current Activity.
 * Built by the facade at setup; it registers itself with the Application.
 */
public class ActivityTracker implements Observable, Application.ActivityLifecycleCallbacks {
    /**
     * Backed by a WeakHashMap, so an entry vanishes once its Activity is collected. The set is not
     * synchronized itself; markForeground adds to it under the tracker's lock.
     */
    final Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private final ActivityLifecycleCallbacks adapter = new ActivityLifecycleAdapter(this, null);
    /**
     * Copy-on-write lists let callbacks be added while a dispatch iterates them; a dispatch
     * already running keeps the list as it was when it began.
     */
    private final List<ActivityLifecycleCallbacks> callbacks = new CopyOnWriteArrayList<ActivityLifecycleCallbacks>();
    private final List<AppStateListener> listeners = new CopyOnWriteArrayList<AppStateListener>();
    final List<TrackerListener> trackerListeners = new CopyOnWriteArrayList<TrackerListener>();
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    private boolean foreground = false;

    public ActivityTracker(Application application) {
        // Registers itself at once, so a second tracker on the same Application would receive
        // every callback as well.
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void addListener(AppStateListener listener) {
        listeners.add(listener);
    }

    public void addListener(ActivityLifecycleCallbacks callback) {
        callbacks.add(callback);
    }

    // Fragment-like lifecycle reaches these only through method hooks.
    public void addTrackerListener(TrackerListener listener) {
        trackerListeners.add(listener);
    }

    /**
     * These accessors share the tracker's monitor with the static mark methods, which write the
     * flag under it.
     */
    public synchronized boolean isForeground() {
        return foreground;
    }

    public synchronized Activity getCurrentActivity() {
        return currentActivity.get();
    }

    synchronized void updateCurrentActivity(Activity activity) {
        // Replaces the reference each time, so the previous Activity is no longer held.
        currentActivity = new WeakReference<Activity>(activity);
    }

    // An Activity that stops while its configuration changes comes back at once: the app stays in the foreground.
    boolean isChangingConfigurations() {
        Activity activity = getCurrentActivity();
        // False when no Activity is current or the current one has been collected.
        return activity != null && activity.isChangingConfigurations();
    }

    private void notifyListeners(boolean inBackground) {
        for (AppStateListener listener : listeners) {
            listener.onAppStateChanged(inBackground);
        }
    }

    static void markForeground(ActivityTracker tracker, Activity activity) {
        boolean changed;
        synchronized (tracker) {
            tracker.activities.add(activity);
            changed = !tracker.foreground;
            tracker.foreground = true;
        }
        // changed is true only on the false-to-true flip, so two Activities starting in a row
        // notify once. Listeners run after the lock is released.
        if (changed) {
            tracker.notifyListeners(false);
        }
    }

    // A paused Activity stays the current one until another is created or resumed, so that a stop
    // during a configuration change can be told apart (isChangingConfigurations).
    static void keepCurrentActivity(ActivityTracker tracker, Activity activity) {
    }

    static void markBackground(ActivityTracker tracker, boolean inBackground) {
        // False changes nothing. True clears the flag and notifies listeners on every call, even
        // when the app is already in the background.
        if (!inBackground) {
            return;
        }
        synchronized (tracker) {
            tracker.foreground = false;
        }
        tracker.notifyListeners(true);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Each dispatch below forwards to the internal adapter first, then to the registered
        // callbacks; the Bundle arguments are dropped.
        adapter.onActivityCreated(activity);
        for (ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        adapter.onActivityStarted(activity);
        for (ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        adapter.onActivityResumed(activity);
        for (ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        adapter.onActivityPaused(activity);
        for (ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        adapter.onActivityStopped(activity);
        for (ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        adapter.onActivitySaveInstanceState(activity);
        for (ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivitySaveInstanceState(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        adapter.onActivityDestroyed(activity);
        for (ActivityLifecycleCallbacks callback : callbacks) {
            callback.onActivityDestroyed(activity);
        }
    }
}
