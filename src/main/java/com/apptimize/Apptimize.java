/*
 * Keeps all library state in static fields. setup builds the environment, preference store, cache
 * guard and handler synchronously under the lock, then queues a SetupTask on the single-thread
 * executor and returns. While manager is still null, calls keep their input for later (pending
 * user attributes, queued events, the run listener) or fall back to a default or to baseline. Each
 * public call checks environment, manager and the state guard under the lock. Both track overloads
 * reach the executor once the library is set up, so they run after the queued setup work.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's entry point for apps. Every call works under {@link #lock}. Setup and tracking run in the
 * order they were called on {@link #executor}, so that tracking sees what setup built.
 */
public class Apptimize {
    /** Told when a test or variable of an experiment runs. */
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    /** Told each time the experiments were processed (at start, and after new metadata). */
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    /**
     * The single monitor for all the mutable static state below; public calls take it for their
     * checks.
     */
    static final Object lock = new Object();
    static final String TAG = Apptimize.class.getSimpleName();
    /** Opaque guard of the setup path and its helpers; always false. */
    static boolean controlFlag = false;
    /** Runs setup and tracking in call order. */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** The gate: it logs and answers true while the library must stay inert. */
    static ConfigCache stateGuard;
    static Environment environment;
    static ExperimentManager manager;
    static ApptimizeStore store;
    static PreferenceStore preferences;
    static final UploadScheduler uploadScheduler = new UploadScheduler();
    static OnExperimentRunListener experimentRunListener;
    static final List<OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<OnExperimentsProcessedListener>();
    /** User attributes set before setup; handed over (and cleared) by setup. */
    static Map<String, Object> pendingUserAttributes = new HashMap<String, Object>();
    /** Device attributes. */
    static Map<String, Object> deviceAttributes = new HashMap<String, Object>();
    static MetadataUpdater updater;
    /** Run after each new metadata. */
    static Runnable updateListener;
    /** Events tracked before setup. */
    static final EventReporter eventTracker = new EventReporter(null);
    static Handler handler;
    static ViewTrackingManager viewTracker;
    static EventReporter eventReporter;
    static ConfigMonitor configMonitor;
    /** Forced variations: test name to variation method name. */
    static final Map<String, String> variationMethods = new HashMap<String, String>();
    /** The app's activity lifecycle. */
    static ActivityTracker activityTracker;

    public static void setup(Context context, String appKey) {
        setup(context, appKey, null, null);
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        setup(context, appKey, options, null);
    }

    public static void setup(Context context, String appKey, Properties properties) {
        setup(context, appKey, null, properties);
    }

    /**
     * Sets the library up for this app. The work is done in the background.
     * @throws ApptimizeException when a property is not one the library knows
     */
    public static void setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        // Null options and properties become empty defaults, so the three shorter overloads all
        // end up here.
        final Properties props = properties != null ? properties : new Properties();
        final ApptimizeOptions opts = options != null ? options : new ApptimizeOptions();
        // Checked before the lock and before the repeat-call test, so an unknown property throws
        // even when setup has already run.
        ExperimentManager.validateProperties(props);
        final Context appContext = context.getApplicationContext();
        synchronized (lock) {
            // environment doubles as the set-up flag: the first call sets it inside this block, so
            // any later call, from any thread, returns here.
            if (environment != null) {
                Log2.warn(TAG, "setup was called before; this call is ignored");
                return;
            }
            final Flags reporter = new Flags();
            final ApptimizeCore core = new ApptimizeCore(reporter);
            environment = new Environment(appContext, core, reporter);
            if (opts.isMultiprocessModeEnabled()) {
                core.start(appContext);
            }
            PreferenceStore.init(environment);
            preferences = PreferenceStore.getInstance();
            ConfigCache.cleanupOldCaches(appContext, environment);
            // The last argument is true in the app's primary process and false in a secondary one.
            stateGuard = new ConfigCache(appContext, environment, opts.isMultiprocessModeEnabled(), !DeviceUtils.isSecondaryProcess(appContext));
            handler = new Handler(Looper.getMainLooper());
            // A tracker is made only for an Application context and only once; one built earlier
            // is kept.
            if (activityTracker == null && appContext instanceof Application) {
                activityTracker = new ActivityTracker((Application) appContext);
            }
            final PairingInfo pairingInfo = DeviceUtils.createIdentity(appContext);
            // The rest of setup runs on the executor, so tasks queued after it, such as tracking,
            // run after it.
            executor.execute(new SetupTask(appKey, context, props, opts, pairingInfo));
        }
    }

    /**
     * Runs the variation of the test this user is in, or baseline(). A forced variation comes first.
     */
    public static void runTest(String testName, ApptimizeTest test) {
        ExperimentManager testManager = null;
        String variation = null;
        synchronized (lock) {
            // The guard logs and answers together. When it is null or answers false, the manager
            // and any forced variation are read under the lock, and the test runs after the lock
            // is released.
            if (stateGuard == null || !stateGuard.logMessage(ApptimizeOptions.LogLevel.Verbose, TAG, "runTest: library is disabled")) {
                testManager = manager;
                variation = variationMethods.get(testName);
            }
        }
        // Before setup, or while the library is disabled, baseline runs directly.
        if (testManager == null) {
            test.baseline();
            return;
        }
        // A failure comes back as a returned exception and is rethrown here, outside the lock;
        // null means the run succeeded.
        final RuntimeException e = variation != null ? testManager.runTestByName(test, testName, variation) : testManager.runTest(testName, test);
        if (e != null) {
            throw e;
        }
    }

    /** Makes runTest run the given variation method of this test, whatever the metadata says. */
    public static void forceVariation(String testName, String variationMethodName) {
        new VariationRecorder(testName, variationMethodName).run();
    }

    public static void track(String eventName) {
        synchronized (lock) {
            // Before setup, a named event is queued for flushPending. A null name with no
            // environment falls through to the executor task.
            if (environment == null && eventName != null) {
                eventTracker.queue(eventName);
                return;
            }
        }
        executor.execute(new EventTrackingTask(eventName));
    }

    /** Tracks an event with a value; the values of one event add up. */
    public static void track(final String eventName, final double value) {
        // Unlike the one-argument track, this always goes to the executor, even before setup; with
        // no manager there, the value is logged and dropped.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (stateGuard != null && stateGuard.logMessage(ApptimizeOptions.LogLevel.Verbose, TAG, "track: library is disabled")) {
                        return;
                    }
                    if (manager == null || eventName == null) {
                        Log2.info(TAG, "track: not set up, or no event name");
                        return;
                    }
                    manager.trackMetric(eventName, value);
                }
            }
        });
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener processedListener) {
        new ProcessedListenerTask(processedListener).run();
    }

    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener processedListener) {
        synchronized (lock) {
            // Removed both from the pending list and from the manager, so removal works before and
            // after setup.
            processedListeners.remove(processedListener);
            if (manager != null) {
                manager.removeProcessedListener(processedListener);
            }
        }
    }

    public static void setOnExperimentRunListener(OnExperimentRunListener runListener) {
        synchronized (lock) {
            // Kept in the field in any case, and also handed to the manager when one exists.
            experimentRunListener = runListener;
            if (manager != null) {
                manager.addRunListener(runListener);
            }
        }
    }

    public static void setUserAttribute(String key, Object value) {
        synchronized (lock) {
            if (manager != null) {
                manager.setUserAttribute(key, value);
                return;
            }
            // The field may be null, so it is recreated before use.
            if (pendingUserAttributes == null) {
                pendingUserAttributes = new HashMap<String, Object>();
            }
            // Before setup the value waits here, and a repeated key overwrites the earlier value.
            pendingUserAttributes.put(key, value);
        }
    }

    public static void clearUserAttributes() {
        synchronized (lock) {
            if (manager != null) {
                manager.clearAttributes(AttributeScope.USER);
            } else if (pendingUserAttributes != null) {
                pendingUserAttributes.clear();
            }
        }
    }

    public static Map<String, Object> getUserAttributes() {
        synchronized (lock) {
            if (manager != null) {
                return manager.getAttributes(AttributeScope.USER);
            }
            // Returns a copy, so callers cannot change the pending map.
            return pendingUserAttributes == null ? new HashMap<String, Object>() : new HashMap<String, Object>(pendingUserAttributes);
        }
    }

    /** The tests this user is enrolled in, by name; null before setup. */
    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        synchronized (lock) {
            return manager == null ? null : manager.getTestInfos();
        }
    }

    public static double getDouble(String name, double defaultValue) {
        return getDouble(name, defaultValue, null);
    }

    /** The value of a double dynamic variable: the variant's, else the default. */
    public static double getDouble(String name, double defaultValue, ApptimizeOptions options) {
        synchronized (lock) {
            // Before setup the default comes back at once; after setup the supplier reads the
            // value outside the lock.
            if (environment == null) {
                Log2.warn(TAG, "getDouble: not set up");
                return defaultValue;
            }
        }
        return new DoubleVariableSupplier(defaultValue, name, options).get();
    }

    static <T> T getVariableValue(ApptimizeVar<T> variable, ApptimizeOptions options) {
        // Null while there is no manager.
        if (manager == null) {
            return null;
        }
        return manager.getVariable(variable);
    }

    /** Hands the events tracked before setup to the manager. */
    static void flushPending() {
        // Needs manager to be set, since each pending name goes to manager.trackEvent.
        for (String eventName : eventTracker.takePending()) {
            manager.trackEvent(eventName);
        }
    }

    /** Images are not captured while the library is disabled in this process. */
    static boolean isImageCaptureDisabled() {
        // Needs setup to have run, since environment is read without a null check.
        return environment.getStatus().getDisabled() != null;
    }

    /** The server's config switched this device off: the running library goes inert. */
    static void onDisabledByServer() {
        // Stops the updater, shuts down the engine and stops the command handler, each only if it
        // exists; the fields themselves stay set.
        synchronized (lock) {
            Log2.warn(TAG, "this device was switched off by the server config");
            if (updater != null) {
                updater.stop();
            }
            if (manager != null) {
                manager.getDataStore().shutdown();
                if (manager.getCommandHandler() != null) {
                    manager.getCommandHandler().stop();
                }
            }
        }
    }
}
