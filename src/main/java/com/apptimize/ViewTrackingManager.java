/*
 * Keeps per-activity, per-view and per-object ViewTracker and binding-list caches for Android
 * screens, and wires a property registry, window and activity listeners, a screenshot sender and
 * an experiment engine together. The constructor installs the property modules and registers
 * listeners. Most later work goes through the EventBuffer, which both checks the calling thread or
 * activity and queues tasks for update, resume, view, detach and flush. Lookups create trackers
 * and bindings on first request and cache them in three ObjectMaps. Lifecycle callbacks hand
 * cached binding lists to the engine: addEvents on pause, stop and detach, and removeEvents on
 * start.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTrackingManager
{
    static final String logTag;
    private static final String[] strings;
    /**
     * Built in the constructor, with a WindowListener attached straight away.
     */
    private WindowMonitor windowMonitor;
    /**
     * Created before the ViewHost, because the host's constructor takes it.
     */
    private final ViewObserver observer;
    final ExperimentEngine engine;
    final ScreenshotSender screenshotSender;
    final ViewHost core;
    /**
     * When false, shouldTrack returns true for every activity.
     */
    final boolean checkVisibility;
    final EventBuffer dispatcher;
    /**
     * activityCache and objectCache are constructed with true and viewCache with false. Of the
     * three, only viewCache is not final.
     */
    private final ObjectMap<Activity> activityCache;
    final ObjectMap<Object> objectCache;
    ObjectMap<ViewKey> viewCache;
    /**
     * Keys are held weakly, so an entry goes away once its object is otherwise unreachable. Each
     * value is the shouldTrack result at the moment recordVisibility ran.
     */
    final Map<Object, Boolean> activityVisibility;
    private PropertyRegistry registry;
    ImageCache imageCache;
    VisualConfig config;

    static {
        // Index 0 and index 1 are keys read from the experiments payload, and index 2 is the
        // warning text logged when parsing fails. Indexes 3 to 5 are the first argument to
        // ItemFactory.create for activity, view and object bindings.
        strings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
        };
        logTag = ViewTrackingManager.class.getSimpleName();
    }

    // XOR-decodes an obfuscated string constant with a five-step rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles by position modulo 5. For example, position 7 gives 7 % 5 = 2, so
            // that character is XORed with 13.
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded constants share a single instance.
        return new String(chars).intern();
    }

    /**
     * Resources are read once from the image cache and shared by both resource modules. Every
     * module installs into the same registry, in the order listed.
     */
    private static void setUpModules(PropertyRegistry registry, ImageCache imageCache)
    {
        Resources resources = imageCache.getResources();
        ResourceModule.install(registry, resources);
        ResourceImageModule.install(registry, resources, imageCache);
        ViewModule.install(registry);
        LayoutModule.install(registry);
        TextModule.install(registry);
        ListModule.install(registry);
        ButtonModule.install(registry);
        ImageViewModule.install(registry);
        ScrollModule.install(registry);
        MenuModule.install(registry);
        WebModule.install(registry);
        ImageModule.install(registry, imageCache);
    }

    public ViewTrackingManager(ClassLoader classLoader, ActivityTracker activityTracker, DashboardSession dashboardSession, Environment environment, ExperimentEngine engine, EventBuffer eventBuffer, ImageCache imageCache, boolean checkVisibility)
    {
        int mode = EventBuffer.mode;
        this.activityCache = new ObjectMap<Activity>(true);
        this.objectCache = new ObjectMap<Object>(true);
        this.viewCache = new ObjectMap<ViewKey>(false);
        this.activityVisibility = new WeakHashMap<Object, Boolean>();
        this.config = VisualConfig.getInstance();
        this.dispatcher = eventBuffer;

        this.imageCache = imageCache;
        this.engine = engine;

        this.windowMonitor = new WindowMonitor(eventBuffer, environment);
        this.windowMonitor.addListener(new WindowListener(this, null));

        this.registry = new PropertyRegistry();

        this.observer = new ViewObserver(this);
        this.core = new ViewHost(classLoader, this.registry, eventBuffer, this.observer, environment);

        this.checkVisibility = checkVisibility;

        this.registry.setViewHost(this.core);
        setUpModules(this.registry, imageCache);

        this.screenshotSender = new ScreenshotSender(this, dashboardSession, environment.getThreads(), eventBuffer);

        // A null tracker or session is tolerated; the matching listener or delegate is simply not
        // registered.
        if (activityTracker != null) {
            activityTracker.addListener(new ActivityLifecycleListener(this, null));
        }

        if (dashboardSession != null) {
            dashboardSession.setDelegate(new ServerDelegate(this, null));
        }

        // The image cache can only receive the screenshot sender after the sender has been built,
        // just above.
        imageCache.setScreenshotSender(this.screenshotSender);
        // If the engine already holds a state, a non-flushing update is queued now instead of
        // waiting for the experiment listener.
        if (engine.getCurrentState() != null) {
            this.scheduleUpdate(false);
        }

        engine.addExperimentListener(new VisualUpdateListener(this, null));

        // Hook-driven tracker callbacks and view-change listeners are registered only while
        // HookRegistry reports that it is running.
        if (HookRegistry.isRunning()) {
            if (activityTracker != null) {
                activityTracker.addTrackerListener(new ViewTrackerCallbacks(this, null));
            }

            this.core.getMonitor().addListener(new ViewChangeListener(this, null));
        }

        if (mode != 0) {
            Log2.counter++;
        }
    }

    /**
     * Posts an UpdateTask. reload passes true; the constructor passes false.
     */
    void scheduleUpdate(boolean flush) {
        this.dispatcher.post(new UpdateTask(this, flush));
    }

    /**
     * Returns an empty array when shouldTrack rejects the activity. Otherwise the activity
     * tracker's JSON comes first, followed by the cached view trackers; object trackers are not
     * included.
     */
    public JSONArray getViewsJson(Activity activity) {
        int mode = EventBuffer.mode;
        this.dispatcher.verifyActivity(activity);
        this.dispatcher.verifyThread();
        JSONArray json = new JSONArray();
        if (this.shouldTrack(activity)) {
            ViewTracker activityViewTracker = this.getActivityTracker(activity);
            json.put(activityViewTracker.toJson());
            Iterator iter = this.viewCache.getTrackers().iterator();

            do {
                if (!iter.hasNext()) {
                    return json;
                }
                ViewTracker viewTracker = (ViewTracker)iter.next();
                json.put(viewTracker.toJson());
            } while (mode == 0);
        }

        return json;
    }

    /**
     * The tracker is created on first request and cached, so later calls for the same activity
     * return the same instance.
     */
    ViewTracker getActivityTracker(Activity activity) {
        this.dispatcher.verifyActivity(activity);
        this.dispatcher.verifyThread();
        ViewTracker tracker = this.activityCache.getTracker(activity);
        if(tracker != null) {
            return tracker;
        } else {
            tracker = ViewTracker.forActivity(activity, this.config, this.core);
            this.activityCache.putTracker(activity, tracker);
            return tracker;
        }
    }

    /**
     * The activity and view are used only when the tracker is first created. After that, lookup
     * goes by key alone.
     */
    ViewTracker getViewTracker(Activity activity, ViewKey object, View view) {
        this.dispatcher.verifyThread();
        ViewTracker tracker = this.viewCache.getTracker(object);
        if(tracker != null) {
            return tracker;
        } else {
            tracker = ViewTracker.forView(object, activity, view, this.config, this.core);
            this.viewCache.putTracker(object, tracker);
            return tracker;
        }
    }

    /**
     * The view and position only take effect when the tracker is first created.
     */
    ViewTracker getObjectTracker(Object object, View view, Integer position) {
        this.dispatcher.verifyThread();
        ViewTracker tracker = this.objectCache.getTracker(object);
        if(tracker != null) {
            return tracker;
        } else {
            tracker = ViewTracker.forObject(object, view, position, this.config, this.core);
            this.objectCache.putTracker(object, tracker);
            return tracker;
        }
    }

    /**
     * The binding list is created once per activity as a RootComponentList whose root item is
     * built from the activity's class.
     */
    final List<Item> getActivityBindings(Activity activity) {
        this.dispatcher.verifyActivity(activity);
        this.dispatcher.verifyThread();
        List bindings = this.activityCache.getBindings(activity);
        if(bindings != null) {
            return bindings;
        } else {
            bindings = new RootComponentList(this, ItemFactory.create(strings[3], activity.getClass(), null));
            this.activityCache.putBindings(activity, bindings);
            return (List<Item>)bindings;
        }
    }

    List<Item> getViewBindings(Activity activity, ViewKey object) {
        this.dispatcher.verifyThread();
        List bindings = this.viewCache.getBindings(object);
        if(bindings != null) {
            return bindings;
        } else {
            // The root item combines the class of the key's wrapped object with the activity's
            // class.
            bindings = new RootComponentList(this, ItemFactory.create(strings[4], object.getObject().getClass(), activity.getClass()));
            this.viewCache.putBindings(object, bindings);
            return (List<Item>)bindings;
        }
    }

    List<Item> getObjectBindings(Object object, Integer position) {
        this.dispatcher.verifyThread();
        List bindings = this.objectCache.getBindings(object);
        if(bindings != null) {
            return bindings;
        } else {
            // Unlike the other two binding kinds, the object's root item also carries the
            // position.
            bindings = new RootComponentList(this, ItemFactory.create(strings[5], object.getClass(), null, position));
            this.objectCache.putBindings(object, bindings);
            return (List<Item>)bindings;
        }
    }

    public List<Object> getViewObjects() {
        int mode = EventBuffer.mode;
        List objects = new ArrayList<Object>();

        for (ViewKey key : this.viewCache.getKeys()) {
            objects.add(key.getObject());
            if (mode != 0) {
                break;
            }
        }

        return objects;
    }

    /**
     * Builds a new list on each call, in the order activity, view, object.
     */
    final List<ViewTracker> getAllTrackers() {
        List trackers = new ArrayList<ViewTracker>();
        trackers.addAll(this.activityCache.getTrackers());
        trackers.addAll(this.viewCache.getTrackers());
        trackers.addAll(this.objectCache.getTrackers());
        return trackers;
    }

    /**
     * Verifies the dispatcher state, then queues a flushing update.
     */
    final void reload() {
        this.dispatcher.verifyState();
        this.scheduleUpdate(true);
    }

    final void scheduleFlush() {
        this.dispatcher.dispatch(new ViewFlushTask(this));
    }

    /**
     * org.json's optString returns an empty string when the key is absent. getJSONArray, by
     * contrast, throws, and that exception is logged here rather than propagated.
     */
    void applyExperiments(Activity activity, JSONObject experimentsObject) {
        this.dispatcher.verifyActivity(activity);
        this.dispatcher.verifyThread();
        this.screenshotSender.setState(experimentsObject.optString(strings[0]));

        try {
            List exceptions = Batch.parse(experimentsObject.getJSONArray(strings[1]));
            // The config version is captured before the fetch starts and handed to the callback
            // together with the parsed list.
            Integer expectedConfigVersion = this.config.getVersion();
            this.imageCache.fetch(exceptions, new ExperimentsCallback(this, expectedConfigVersion, exceptions));
        } catch (JSONException e) {
            Log2.warn(logTag, strings[2], e);
        }

        // The refresh runs even when parsing failed.
        this.screenshotSender.refresh();
    }

    void handleEvent(JSONObject eventObject) {
        this.screenshotSender.handleCommand(eventObject);
    }

    /**
     * Each call adds a new layout listener and scroll listener. A null tree observer skips this
     * step, and a null tracker skips the update.
     */
    void attachListeners(ViewTracker viewTracker, View view) {
        this.dispatcher.verifyThread();
        ViewTreeObserver observer = view.getViewTreeObserver();
        if(observer != null) {
            observer.addOnGlobalLayoutListener(new LayoutListener(this));
            observer.addOnScrollChangedListener(new ScrollListener(this));
        }

        if(viewTracker != null) {
            viewTracker.update(this.config);
        }

        this.screenshotSender.refresh();
    }

    void onActivityResumed(Activity activity) {
        // The current activity is set on the dispatcher before the ResumeTask is queued.
        this.dispatcher.setCurrentActivity(activity);
        this.dispatcher.post(new ResumeTask(this));
    }

    /**
     * An activity whose bindings were never requested has none cached, so nothing reaches the
     * engine.
     */
    final void onActivityPaused(Activity activity) {
        List events = this.activityCache.getBindings(activity);
        if(events != null) {
            this.engine.addEvents(events);
        }

    }

    final void onActivityStopped(Activity activity) {
        this.dispatcher.releaseActivity(activity);
    }

    /**
     * Stores a snapshot of shouldTrack for the activity, keyed by the object.
     */
    void recordVisibility(Object object, Activity activity) {
        this.activityVisibility.put(object, this.shouldTrack(activity));
    }

    /**
     * Mirrors onObjectStopped: starting removes the object's cached bindings from the engine, and
     * stopping adds them back.
     */
    void onObjectStarted(Object object) {
        List events = this.objectCache.getBindings(object);
        if(events != null) {
            this.engine.removeEvents(events);
        }

    }

    /**
     * Uses dispatch, whereas trackView uses post.
     */
    final void trackObject(Object object, View view, Integer position) {
        this.dispatcher.dispatch(new ObjectRunnable(this, object, view, position));
    }

    void onObjectStopped(Object object) {
        List events = this.objectCache.getBindings(object);
        if(events != null) {
            this.engine.addEvents(events);
        }

    }

    void trackView(ViewKey key, View view) {
        this.dispatcher.post(new ViewRunnable(this, key, view));
    }

    /**
     * The cached bindings go to the engine before the detach task is queued.
     */
    void onViewDetached(ViewKey key) {
        List events = this.viewCache.getBindings(key);
        if(events != null) {
            this.engine.addEvents(events);
        }

        this.dispatcher.post(new DetachRunnable(this, key));
    }

    /**
     * True whenever checkVisibility is off. Otherwise the result depends on
     * DeviceUtils.isExplicitlyEnabled for the activity.
     */
    final boolean shouldTrack(Activity activity) {
        return !this.checkVisibility || DeviceUtils.isExplicitlyEnabled(activity);
    }
}
