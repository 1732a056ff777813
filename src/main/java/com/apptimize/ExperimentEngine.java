/*
 * Coordinates experiment evaluation, attributes and event tracking around an ExperimentRunner. The
 * constructor wires the runner to config, enrollment and image sources, restores persisted active
 * ids and starts a first refresh. Later refreshes run whenever attributes or the active id set
 * change, handing the runner a ClientInfo snapshot and the current metrics change. Tracking calls
 * check the volatile shutdown flag, then, under this object's monitor, update metrics, append to
 * the event logger and schedule a dispatch. Listener lists are copy-on-write and run callbacks are
 * posted to a work queue, so registration and callbacks can proceed alongside the locked methods.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExperimentEngine {
    /**
     * Filled once by the static block and read by fixed index everywhere below, as log messages,
     * map keys, an event channel name, and reflective class and method names.
     */
    private static final String[] lookupStrings;
    static final String TAG;
    /**
     * Copy-on-write, so tellProcessed can iterate while other threads add or remove listeners
     * without any lock.
     */
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList();
    /**
     * Volatile because many public methods read it before taking the monitor; shutdown() sets it
     * under the monitor, and the write must be visible to those unlocked checks.
     */
    volatile boolean shutdown = false;
    List<ExperimentListener> experimentListeners = new CopyOnWriteArrayList();
    private List<EventListener> eventListeners = new CopyOnWriteArrayList();
    /**
     * Net count of pending work reported through updatePendingCount; it is changed only on the
     * main service thread, and reaching zero releases the runner.
     */
    private int pendingCount = 0;
    /**
     * Ids whose enrollment was already recorded since the last refreshFromServer. The boolean
     * returned by add decides whether the metric and number event get logged, so each id is logged
     * at most once per server refresh.
     */
    private final Set<Long> trackedIds = new HashSet();
    private final AppConfig config;
    private final String installId;
    private final TimerFactory timerFactory;
    private final ExperimentRunner runner;
    final EventDispatcher eventDispatcher;
    final EventLogger eventLogger;
    private final CacheStore stateStore;
    private Apptimize.OnExperimentRunListener experimentRunListener;
    final boolean explicitEnablingRequired;
    private final WorkQueue workQueue;
    /**
     * Seeded from the cached ExperimentState and changed by add/remove/clearActiveIds. It is
     * handed to the runner on every sync and written back by persistEnrollments.
     */
    private final Set<Long> activeIds;
    /**
     * Stays null when the reflective lookup of updatePendingCount fails in the constructor.
     */
    private EventChannel pendingCountChannel;
    private Environment environment;
    /**
     * Both stay null unless loadBridge finds the optional class and its two methods; updateBridge
     * does nothing unless both are set.
     */
    private Method setAttributesMethod;
    private Method setEnrolledMethod;
    private final MetricsTracker metrics;
    private final EnrollmentManager enrollmentManager;
    private final AttributeStore attributeStore;
    private final FeatureFlagStore featureFlags;
    private final HistoryStore historyStore;
    private final VariantStore variantStore;
    private final boolean thirdPartyEventExportingEnabled;
    private SdkConfigStore sdkConfigStore;
    private final Context context;

    // Decodes the string table with a repeating five-value XOR mask.
    static {
        String[] strArr = new String[58];
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        for (int i = 0; i < strArr.length; i++) {
            char[] charArray = encoded[i].toCharArray();
            int i3 = 0;
            while (i3 < charArray.length) {
                int mask;
                // The mask depends only on the character's position mod 5. For example, position 7
                // gives 7 % 5 = 2 and uses the third mask, and the cycle restarts every five
                // characters.
                switch (i3 % 5) {
                    case 0:
                        mask = 49;
                        break;
                    case 1:
                        mask = 82;
                        break;
                    case 2:
                        mask = 108;
                        break;
                    case 3:
                        mask = 87;
                        break;
                    default:
                        mask = 2;
                        break;
                }
                charArray[i3] = (char) (charArray[i3] ^ mask);
                i3++;
            }
            strArr[i] = new String(charArray).intern();
        }
        lookupStrings = strArr;
        TAG = ExperimentEngine.class.getSimpleName();
    }

    /**
     * Field assignments come first because loadBridge, the runner and the initial runExperiments
     * call all read them. The first refresh starts inside the constructor, so evaluation begins
     * before the caller holds the reference.
     */
    public ExperimentEngine(CacheStore cacheStore, EventLogger eventLogger, HistoryStore historyStore, MetricsTracker metricsTracker, AttributeStore attributeStore, FeatureFlagStore featureFlagStore, EnrollmentManager enrollmentManager, VariantStore variantStore, Apptimize.OnExperimentRunListener onExperimentRunListener, List<Apptimize.OnExperimentsProcessedListener> processedListeners, AppConfig appConfig, String appKey, String installId, Map<String, Object> userAttributes, Map<String, Object> deviceAttributes, EventQueue primaryQueue, EventQueue secondaryQueue, ImageFetcher imageSource, EventDispatcher eventDispatcher, Context context, Environment environment, SdkConfigStore sdkConfigStore, boolean explicitEnablingRequired, boolean thirdPartyEventExportingEnabled) {
        this.timerFactory = environment.getTimerFactory();
        this.stateStore = cacheStore;
        this.eventLogger = eventLogger;
        this.historyStore = historyStore;
        this.metrics = metricsTracker;
        this.attributeStore = attributeStore;
        this.featureFlags = featureFlagStore;
        this.enrollmentManager = enrollmentManager;
        this.variantStore = variantStore;
        this.config = appConfig;
        this.installId = installId;
        this.eventDispatcher = eventDispatcher;
        this.context = context;
        this.environment = environment;
        this.experimentRunListener = onExperimentRunListener;
        // A null list just means no listeners at start; the given entries are copied into the
        // engine's own copy-on-write list.
        if (processedListeners != null) {
            this.processedListeners.addAll(processedListeners);
        }
        this.explicitEnablingRequired = explicitEnablingRequired;
        this.sdkConfigStore = sdkConfigStore;
        this.thirdPartyEventExportingEnabled = thirdPartyEventExportingEnabled;
        // Run and variant-tracking callbacks are posted here, on the shared callback executor, so
        // they execute apart from the thread that posted them.
        this.workQueue = new WorkQueue(ThreadPools.callbackExecutor);
        loadBridge();
        try {
            // Binds the channel event named by lookupStrings[36] to updatePendingCount(Integer) by
            // reflection. If that method's signature changes, the lookup throws, the error is
            // logged and the channel stays null.
            this.pendingCountChannel = new EventChannelBuilder(this).on(lookupStrings[36], ExperimentEngine.class.getDeclaredMethod("updatePendingCount", Integer.class)).build(environment.getThreads());
        } catch (NoSuchMethodException e) {
            Log2.error(TAG, lookupStrings[35], e);
        }
        // Gives the enrollment manager a SnapshotProvider over this engine before its source is
        // handed to the runner.
        enrollmentManager.setProvider(new SnapshotProvider(this));
        ArrayList handlers = new ArrayList();
        // The runner receives its sources in this order: SDK config, enrollment, then images.
        handlers.add(new SdkConfigSource(sdkConfigStore));
        handlers.add(enrollmentManager.getSource());
        handlers.add(imageSource);
        this.runner = new ExperimentRunner(cacheStore, primaryQueue, secondaryQueue, handlers, this, sdkConfigStore, featureFlagStore, installId, appKey, environment, enrollmentManager.getSettings());
        // The dispatcher registration and the runner listener are both in place before any refresh
        // starts.
        eventDispatcher.register(this);
        this.runner.addListener(new RunnerListener(this));
        // Restores the persisted active ids when a cached state exists, otherwise starts empty.
        // activeIds must be set before runExperiments, because every sync passes it to the runner.
        ExperimentState state = cacheStore.getState();
        if (state != null) {
            this.activeIds = state.getActiveIds();
            Log2.info(TAG, lookupStrings[37] + this.activeIds.toString());
        } else {
            this.activeIds = new HashSet();
        }
        // Runs last, after the runner and activeIds exist, with the caller's user and device
        // attributes as the first attribute set.
        runExperiments(userAttributes, deviceAttributes);
    }

    /**
     * InitialRefreshCallback is used both at construction and by the active-id methods, which pass
     * empty attribute maps.
     */
    private synchronized void runExperiments(Map<String, Object> userAttributes, Map<String, Object> deviceAttributes) {
        refreshExperiments(userAttributes, deviceAttributes, new InitialRefreshCallback(this));
    }

    private synchronized void refreshExperiments(Map<String, Object> userAttributes, Map<String, Object> deviceAttributes, Runnable onComplete) {
        boolean attributesChanged;
        // The non-short-circuit | makes both scopes get stored; with ||, a change in the user map
        // would skip storing the device map. The flag is true when either store reports a change.
        if (this.attributeStore.setAttributes(AttributeScope.USER, userAttributes) | this.attributeStore.setAttributes(AttributeScope.DEVICE, deviceAttributes)) {
            attributesChanged = true;
        } else {
            attributesChanged = false;
        }
        // The same StateChange goes to the runner and to the callback, so the follow-up work sees
        // the revision the sync was started with.
        StateChange stateChange = this.metrics.getCurrentChange();
        this.runner.syncWith(stateChange, this.activeIds, buildSnapshot(), new RefreshCallback(this, attributesChanged, stateChange, onComplete));
    }

    /**
     * Publishes the runner's latest snapshot to the variant store and tells processed listeners.
     * It dispatches only if there is something new to send.
     */
    synchronized void processState(boolean attributesChanged, StateChange stateChange) {
        Log2.verbose(TAG, lookupStrings[38]);
        Snapshot currentState = getCurrentState();
        // A null snapshot skips the variant store update, but processed listeners are still told.
        if (currentState != null) {
            this.variantStore.update(currentState);
        }
        tellProcessed();
        if (attributesChanged) {
            this.eventLogger.logIds(getEnrolledIds());
        }
        // Skips the dispatch when this revision is already uploaded and no events are pending.
        // Revision 5 with uploaded version 5 and nothing pending returns here; revision 6, or any
        // pending event, dispatches.
        if (stateChange.getRevision() <= this.metrics.getUploadedVersion() && !this.eventLogger.hasPending()) {
            return;
        }
        this.eventDispatcher.dispatch();
    }

    /**
     * Runs the listeners on the calling thread, and under the monitor when called from
     * processState.
     */
    void tellProcessed() {
        for (Apptimize.OnExperimentsProcessedListener listener : this.processedListeners) {
            listener.onExperimentsProcessed();
        }
    }

    /**
     * Dropped after shutdown. Otherwise forwards the metadata to the runner with the current
     * change, the active ids and a fresh ClientInfo snapshot.
     */
    synchronized void enqueueMetadata(ServerResponse metadata, String id, String sessionKey, boolean force) {
        if (this.shutdown) {
            return;
        }
        this.runner.enqueueOrSend(metadata, id, sessionKey, force, this.metrics.getCurrentChange(), this.activeIds, buildSnapshot());
    }

    /**
     * Returns at once: the work is posted as a TrackVariantTask to the work queue instead of
     * running on the caller's thread.
     */
    void queueMetadata(ServerResponse metadata, String id, String sessionKey, boolean force) {
        this.workQueue.post(new TrackVariantTask(this, metadata, id, sessionKey, force));
    }

    /**
     * Like enqueueMetadata, but goes through runner.submit and has no force flag.
     */
    public synchronized void submitMetadata(ServerResponse metadata, String id, String sessionKey) {
        if (this.shutdown) {
            return;
        }
        this.runner.submit(metadata, id, sessionKey, this.metrics.getCurrentChange(), this.activeIds, buildSnapshot());
    }

    public synchronized void commitMetadata(ServerResponse metadata) {
        if (this.shutdown) {
            return;
        }
        this.runner.commitMetadata(metadata);
    }

    public synchronized void revertToCommitted() {
        if (this.shutdown) {
            return;
        }
        this.runner.revertToCommitted();
    }

    /**
     * Resets per-refresh enrollment tracking and logs the enrolled id set. It then refreshes the
     * variant store, the metrics range and the config attributes, and schedules dispatch, save and
     * listener reset without waiting for them.
     */
    synchronized void refreshFromServer(boolean attributesChanged, StateChange stateChange) {
        // Clearing lets each experiment's enrollment metric and number event be logged again after
        // this refresh.
        this.trackedIds.clear();
        // When attributes changed, the id set is logged with -1 instead of the group version; with
        // version 12 and unchanged attributes it logs (12, ids). The else branch needs a non-null
        // state from the runner.
        if (attributesChanged) {
            this.eventLogger.logIdSet(-1, getEnrolledIds());
        } else {
            int version = getState().getGroup().getVersion();
            this.eventLogger.logIdSet(version, getEnrolledIds());
        }
        this.variantStore.update(getCurrentState());
        this.metrics.setRange(stateChange.getEntries(), stateChange.getItems());
        Map<String, Object> configValues;
        // A failure reading config values falls back to an empty map, so the CONFIG scope is set
        // to nothing instead of aborting the refresh.
        try {
            configValues = this.config.getValues();
        } catch (RuntimeException e) {
            Log2.warn(TAG, lookupStrings[44], e);
            configValues = new HashMap<>();
        }
        // Enrolled ids are logged again only when the config attributes actually changed.
        if (this.attributeStore.setAttributes(AttributeScope.CONFIG, configValues)) {
            this.eventLogger.logIds(getEnrolledIds());
        }
        // These three only queue work, so the method returns before dispatch, save or listener
        // reset has run.
        this.eventDispatcher.scheduleDispatch();
        scheduleSave();
        scheduleSync();
    }

    /**
     * The monitor guards only the submission; the SaveTask itself runs later on
     * ThreadPools.executor.
     */
    final synchronized void scheduleSave() {
        ThreadPools.executor.submit(new SaveTask(this));
    }

    final synchronized void scheduleSync() {
        ThreadPools.executor.submit(new ListenerResetTask(this));
    }

    /**
     * Version is 0 until the runner has a state, otherwise the current group's version. Every
     * other part comes from the attribute, flag, history, enrollment and SDK config stores.
     */
    final synchronized ClientInfo buildSnapshot() {
        int i = 0;
        if (getState() != null) {
            i = getState().getGroup().getVersion();
        }
        return new ClientInfo(this.config, getAttributes(), getPersistentAttributes(), getFeatureFlags(), getHistory(), getEnrollmentGroups(), this.sdkConfigStore.getChecksum(), i);
    }

    /**
     * Re-runs evaluation with empty attribute maps, then writes the new set into the cached state.
     * Adding an id that is already present still triggers both steps.
     */
    public synchronized void addActiveId(Long l) {
        if (this.shutdown) {
            return;
        }
        this.activeIds.add(l);
        runExperiments(Collections.emptyMap(), Collections.emptyMap());
        persistEnrollments();
    }

    public synchronized void removeActiveId(Long l) {
        if (this.shutdown) {
            return;
        }
        this.activeIds.remove(l);
        runExperiments(Collections.emptyMap(), Collections.emptyMap());
        persistEnrollments();
    }

    public synchronized void clearActiveIds() {
        if (this.shutdown) {
            return;
        }
        this.activeIds.clear();
        runExperiments(Collections.emptyMap(), Collections.emptyMap());
        persistEnrollments();
    }

    public synchronized void addExperimentListener(ExperimentListener experimentListener) {
        this.experimentListeners.add(experimentListener);
    }

    public synchronized void addEventListener(EventListener eventListener) {
        this.eventListeners.add(eventListener);
    }

    /**
     * With no cached state it only logs a warning, so activeIds changes made before the first
     * state exists stay in memory only.
     */
    public synchronized void persistEnrollments() {
        if (this.shutdown) {
            return;
        }
        ExperimentState state = this.stateStore.getState();
        if (state == null) {
            Log2.warn(TAG, lookupStrings[43]);
        } else {
            this.stateStore.setState(state.withActiveIds(this.activeIds));
        }
    }

    /**
     * Stores the timer factory's clock rather than reading the system clock directly.
     */
    public synchronized void persistTime() {
        if (this.shutdown) {
            return;
        }
        ExperimentState state = this.stateStore.getState();
        if (state == null) {
            Log2.warn(TAG, lookupStrings[27]);
        } else {
            this.stateStore.setState(state.withTimer(this.timerFactory.currentTimeMillis()));
        }
    }

    /**
     * Returns null when nothing is cached yet.
     */
    public synchronized String getStoredId() {
        ExperimentState state;
        state = this.stateStore.getState();
        return state != null ? state.getId() : null;
    }

    /**
     * Can be called from any thread. Off the main service thread it re-fires itself through the
     * channel with zero delay and returns, so pendingCount is changed only on the main service
     * thread.
     */
    void updatePendingCount(Integer num) {
        Log2.verbose(TAG, lookupStrings[5] + num);
        if (!this.environment.getThreads().isMainService()) {
            this.pendingCountChannel.fire(lookupStrings[6], 0L, new Object[]{num});
            return;
        }
        // num may be negative. For +1, +1, -1, -1 the count goes 1, 2, 1, 0, and the runner is
        // released only after the last call.
        this.pendingCount += num.intValue();
        Log2.verbose(TAG, lookupStrings[4] + this.pendingCount);
        if (this.pendingCount == 0) {
            // The release is made under the monitor, as the other runner calls in this class are.
            synchronized (this) {
                this.runner.release();
            }
        }
    }

    public void registerHook(Observable observable) {
        observable.addListener(new HookCallback(this));
    }

    /**
     * Neither list method takes the monitor; both go straight to the event logger.
     */
    public void removeEvents(List<Item> list) {
        if (this.shutdown) {
            return;
        }
        this.eventLogger.handleItems(list);
    }

    public void addEvents(List<Item> list) {
        if (this.shutdown) {
            return;
        }
        this.eventLogger.logItems(list);
    }

    /**
     * Looks the name up in the snapshot's primary values first, then in its fallback values.
     * Returns null when there is no snapshot or no value.
     */
    public StoredValue getValue(String str) {
        if (this.shutdown) {
            return null;
        }
        // Declared outside the try so the finally block can see the experiment id found for the
        // name.
        Long l = null;
        try {
            synchronized (this) {
                Snapshot currentState = getCurrentState();
                if (currentState == null) {
                    return null;
                }
                // The id is read before either value lookup, so it is set whenever the name maps
                // to an experiment, whatever the value lookups find.
                l = (Long) currentState.getExperimentIds().get(str);
                StoredValue experimentValue = (StoredValue) currentState.getValues().get(str);
                if (experimentValue != null) {
                    return experimentValue;
                }
                experimentValue = (StoredValue) currentState.getFallbackValues().get(str);
                if (experimentValue != null) {
                    // Fallback hits are only logged, with a different message for TestValue than
                    // for other kinds.
                    if (experimentValue instanceof TestValue) {
                        Log2.debug(TAG, lookupStrings[0] + StringUtils.quote(str) + lookupStrings[3]);
                    } else {
                        Log2.debug(TAG, lookupStrings[2] + StringUtils.quote(str) + lookupStrings[1]);
                    }
                }
                return experimentValue;
            }
        } finally {
            // listeners hear about the experiment even when the lookup fails
            if (l != null) {
                // The finally runs after the synchronized block has exited, so enrollment
                // listeners are called without the monitor held. A null snapshot leaves the id
                // null, and nobody is notified.
                notifyEnrolled(l.longValue());
            }
        }
    }

    /**
     * Iterates the copy-on-write list without locking; getValue and enrollById call it outside the
     * monitor.
     */
    private void notifyEnrolled(long value) {
        for (EventListener eventListener : this.eventListeners) {
            eventListener.onEnrolled(value);
        }
    }

    /**
     * Called both inside the monitor (trackMetric, trackEvent, recordMetric) and outside it
     * (logEvent, trackTimedEvent).
     */
    private void notifyEvent(String str, EventType eventType, Map<String, Object> map) {
        for (EventListener eventListener : this.eventListeners) {
            eventListener.onEvent(str, eventType, map);
        }
    }

    /**
     * Acts only when the current group is a ServerResponse holding the record. A first run pushes
     * the record to the bridge, and the run listener call is posted to the work queue rather than
     * made here under the monitor.
     */
    private synchronized void notifyRun(Long experimentId, boolean firstRun) {
        Snapshot currentState = getCurrentState();
        if (currentState == null) {
            return;
        }
        ExperimentGroup group = currentState.getState().getGroup();
        if (group instanceof ServerResponse) {
            ExperimentRecord record = ((ServerResponse) group).getExperiment(experimentId.longValue());
            if (firstRun && record != null) {
                updateBridge(record);
            }
            if (this.experimentRunListener == null || record == null) {
                return;
            }
            this.workQueue.post(new ExperimentRunTask(this, record, firstRun));
        }
    }

    /**
     * Copies the listener under the monitor, then calls it outside, so the listener's own work
     * does not hold the monitor.
     */
    void notifyExperimentRun(ExperimentRecord experimentRecord, boolean firstRun) {
        Apptimize.OnExperimentRunListener onExperimentRunListener;
        synchronized (this) {
            onExperimentRunListener = this.experimentRunListener;
        }
        if (onExperimentRunListener != null) {
            onExperimentRunListener.onExperimentRun(experimentRecord.getExperimentName(), experimentRecord.getVariantName(), firstRun);
        }
    }

    /**
     * Needs the name to map to an experiment id and to have a primary value; names that have only
     * fallback values are ignored.
     */
    public synchronized void enrollExperiment(String str) {
        if (this.shutdown) {
            return;
        }
        Snapshot currentState = getCurrentState();
        if (currentState == null) {
            return;
        }
        Long l = (Long) currentState.getExperimentIds().get(str);
        if (l == null) {
            return;
        }
        if (!currentState.getValues().containsKey(str)) {
            return;
        }
        // The variant store's result becomes notifyRun's firstRun flag, so the run listener is
        // told on every call. The metric, number event and dispatch follow only when the id first
        // enters trackedIds since the last server refresh.
        boolean enrolled = this.variantStore.enroll(l.longValue());
        notifyRun(l, enrolled);
        if (this.trackedIds.add(l)) {
            this.metrics.markEnrolled(l.longValue());
            this.eventLogger.logNumberEvent(l.longValue());
            this.eventDispatcher.scheduleDispatch();
        }
    }

    /**
     * Uses two separate locked blocks: the first claims the id in trackedIds, the second records
     * it.
     */
    public void enrollById(long experimentId) {
        if (this.shutdown) {
            FileLogger.logStack(lookupStrings[48] + experimentId);
            return;
        }
        FileLogger.logStack(lookupStrings[50] + experimentId);
        synchronized (this) {
            // A repeat id is re-announced to the run listener with firstRun false, and only if it
            // is still enrolled. It returns without notifying enrollment listeners.
            if (!this.trackedIds.add(Long.valueOf(experimentId))) {
                FileLogger.logValue(lookupStrings[47], Long.valueOf(experimentId));
                if (getEnrolledIds().contains(Long.valueOf(experimentId))) {
                    FileLogger.logValue(lookupStrings[46], Long.valueOf(experimentId));
                    notifyRun(Long.valueOf(experimentId), false);
                }
                return;
            }
        }
        try {
            synchronized (this) {
                // The metric is marked for any first-time id. The number event, variant enrollment
                // and run notice happen only if the id is among the runner's enrolled ids.
                this.metrics.markEnrolled(experimentId);
                if (getEnrolledIds().contains(Long.valueOf(experimentId))) {
                    FileLogger.logValue(lookupStrings[49], Long.valueOf(experimentId));
                    this.eventLogger.logNumberEvent(experimentId);
                    boolean enrolled = this.variantStore.enroll(experimentId);
                    notifyRun(Long.valueOf(experimentId), enrolled);
                }
                this.eventDispatcher.scheduleDispatch();
            }
        } finally {
            // Every first-time id reaches the enrollment listeners after the monitor is released,
            // even if the recording above throws.
            notifyEnrolled(experimentId);
        }
    }

    /**
     * Adds the value to the named metric and logs a CUSTOM event carrying it under
     * lookupStrings[45]. Listeners hear about it while the monitor is held.
     */
    public void trackMetric(String str, double d) {
        if (this.shutdown) {
            return;
        }
        synchronized (this) {
            this.metrics.incrementMetric(str, d);
            HashMap hashMap = new HashMap();
            hashMap.put(lookupStrings[45], Double.valueOf(d));
            this.eventLogger.logCustomEvent(str, EventType.CUSTOM, hashMap);
            notifyEvent(str, EventType.CUSTOM, hashMap);
            this.eventDispatcher.scheduleDispatch();
        }
    }

    /**
     * Same as trackMetric, with an increment of 1 and an empty attribute map.
     */
    public void trackEvent(String str) {
        if (this.shutdown) {
            return;
        }
        synchronized (this) {
            this.metrics.incrementMetric(str, 1.0d);
            HashMap hashMap = new HashMap();
            this.eventLogger.logCustomEvent(str, EventType.CUSTOM, hashMap);
            notifyEvent(str, EventType.CUSTOM, hashMap);
            this.eventDispatcher.scheduleDispatch();
        }
    }

    /**
     * After shutdown even a null name is ignored; otherwise a null name throws before listeners
     * are told. Listeners are notified before the monitor is taken.
     */
    public void logEvent(String str, EventType eventType, Map<String, Object> map) {
        if (this.shutdown) {
            return;
        }
        if (str == null) {
            throw new NullPointerException(lookupStrings[28]);
        }
        boolean z = false;
        notifyEvent(str, eventType, map);
        synchronized (this) {
            // Only CUSTOM, INTERACTION and VIEW events feed a metric; INTERNAL and SYSTEM events
            // are logged but not counted. A VIEW event is counted under "view." followed by
            // buildEventName's result.
            if (eventType != EventType.INTERNAL && eventType != EventType.SYSTEM) {
                z = true;
            }
            if (z) {
                this.metrics.incrementMetric(eventType.getV3Prefix() + buildEventName(str, eventType, map), 1.0d);
            }
            this.eventLogger.logCustomEvent(str, eventType, map);
            this.eventDispatcher.scheduleDispatch();
        }
    }

    /**
     * Non-VIEW, non-INTERACTION events keep their name unchanged. For those two types the name
     * argument is ignored and the result is built from map entries, so the map must be non-null.
     */
    private static String buildEventName(String str, EventType eventType, Map<String, Object> map) {
        String str2 = "";
        if (eventType != EventType.VIEW && eventType != EventType.INTERACTION) {
            return str;
        }
        // Builds up to three segments: an optional first one, one of two middle ones chosen by
        // comparing a map value with lookupStrings[20] or lookupStrings[17], and an optional last
        // one. A separator goes only before a segment that follows non-empty text, so first value
        // a and last value b give a, separator, b, while a last value alone is returned bare.
        if (map.containsKey(lookupStrings[18])) {
            str2 = str2 + map.get(lookupStrings[23]);
        }
        if (lookupStrings[20].equals(map.get(lookupStrings[12]))) {
            if (map.containsKey(lookupStrings[11])) {
                if (str2.length() > 0) {
                    str2 = str2 + lookupStrings[14];
                }
                str2 = str2 + map.get(lookupStrings[19]);
            }
        } else if (lookupStrings[17].equals(map.get(lookupStrings[26])) && map.containsKey(lookupStrings[24])) {
            if (str2.length() > 0) {
                str2 = str2 + lookupStrings[15];
            }
            str2 = str2 + map.get(lookupStrings[22]);
        }
        // Without the last segment's key, the text built so far is returned, which may be empty.
        if (!map.containsKey(lookupStrings[21])) {
            return str2;
        }
        if (str2.length() > 0) {
            return str2 + lookupStrings[13] + map.get(lookupStrings[25]) + "";
        }
        return str2 + map.get(lookupStrings[16]);
    }

    /**
     * Goes through eventLogger.logEvent instead of logCustomEvent, and touches neither metrics nor
     * event listeners.
     */
    public void trackAttributes(String str, Map<String, Object> map) {
        if (this.shutdown) {
            return;
        }
        synchronized (this) {
            this.eventLogger.logEvent(str, map);
            this.eventDispatcher.scheduleDispatch();
        }
    }

    /**
     * Unlike trackEvent, listeners are told before the monitor is taken.
     */
    public void trackTimedEvent(String str) {
        if (this.shutdown) {
            return;
        }
        HashMap hashMap = new HashMap();
        notifyEvent(str, EventType.CUSTOM, hashMap);
        synchronized (this) {
            this.metrics.incrementMetric(str, 1.0d);
            this.eventLogger.logCustomEvent(str, EventType.CUSTOM, hashMap);
            this.eventDispatcher.scheduleDispatch();
        }
    }

    /**
     * Uses metrics.setMetric where trackMetric uses incrementMetric, and stores the value under
     * lookupStrings[57].
     */
    public void recordMetric(String str, double d) {
        if (this.shutdown) {
            return;
        }
        synchronized (this) {
            this.metrics.setMetric(str, d);
            HashMap hashMap = new HashMap();
            hashMap.put(lookupStrings[57], Double.valueOf(d));
            this.eventLogger.logCustomEvent(str, EventType.CUSTOM, hashMap);
            notifyEvent(str, EventType.CUSTOM, hashMap);
            this.eventDispatcher.scheduleDispatch();
        }
    }

    /**
     * Gathers everything to send under the monitor, then performs the upload outside it, so the
     * network call does not block other engine methods.
     */
    public void uploadExperimentData() {
        if (this.shutdown) {
            return;
        }
        ExperimentState state;
        StateChange change;
        Map<String, Object> allAttributes;
        Map<String, Object> currentAttributes;
        long uploadedVersion;
        List pendingEvents;
        List targets;
        synchronized (this) {
            state = this.runner.currentState();
            if (state == null) {
                Log2.info(TAG, lookupStrings[41]);
                return;
            }
            change = this.metrics.getCurrentChange();
            allAttributes = this.attributeStore.getAll();
            currentAttributes = this.attributeStore.getCurrent();
            uploadedVersion = this.metrics.getUploadedVersion();
            pendingEvents = this.eventLogger.loadPending();
            targets = state.getGroup().getUploadTargets();
            // No state or no upload targets ends the call before any network work.
            if (targets == null || targets.size() == 0) {
                Log2.info(TAG, lookupStrings[42]);
                return;
            }
        }
        // getCurrentState is synchronized, so it briefly retakes the monitor here.
        HttpURLConnection connection = this.eventDispatcher.upload(targets, state, change, allAttributes, currentAttributes, uploadedVersion, pendingEvents, getCurrentState());
        // Only a non-null connection marks the change as uploaded and hands the sent events back
        // to the logger; otherwise both are left as they were.
        if (connection != null) {
            this.metrics.markUploaded(change);
            this.eventLogger.onUploaded(pendingEvents, connection);
        }
    }

    /**
     * The flag is set first, under the monitor, so synchronized methods entered afterwards see it
     * and return early.
     */
    public synchronized void shutdown() {
        this.shutdown = true;
        this.eventLogger.shutdown();
        this.metrics.shutdown();
        this.eventDispatcher.shutdown();
    }

    /**
     * Returns an empty list after shutdown or before the runner has a snapshot.
     */
    public synchronized List<Batch> getExperiments() {
        List<Batch> list;
        if (this.shutdown) {
            return new ArrayList();
        }
        Snapshot snapshot = this.runner.getSnapshot();
        if (snapshot == null) {
            list = new ArrayList<>();
        } else {
            list = snapshot.getBatches();
        }
        return list;
    }

    public synchronized ExperimentState getState() {
        return this.runner.currentState();
    }

    /**
     * Defaults to the USER scope, wrapping the one pair in a SingleAttributeMap.
     */
    public synchronized void setAttribute(String str, Object obj) {
        setAttributeScoped(AttributeScope.USER, str, obj);
    }

    public synchronized void setAttributeScoped(AttributeScope attributeScope, String str, Object obj) {
        setAttributes(attributeScope, new SingleAttributeMap(this, str, obj));
    }

    /**
     * Re-evaluates only when the store reports a change and the current group is a ServerResponse.
     * Empty maps are passed because the store already holds the new values.
     */
    public synchronized void setAttributes(AttributeScope attributeScope, Map<String, Object> map) {
        if (this.shutdown) {
            return;
        }
        if (this.attributeStore.setAttributes(attributeScope, map)) {
            ExperimentState state = this.runner.currentState();
            if (state != null && (state.getGroup() instanceof ServerResponse)) {
                Map<String, Object> emptyMap = Collections.emptyMap();
                refreshExperiments(emptyMap, Collections.emptyMap(), new AttributesChangedCallback(this));
            }
        }
    }

    /**
     * Unlike setAttributes, re-evaluates after clearing whether or not anything was removed,
     * provided the group is a ServerResponse.
     */
    public synchronized void clearAttributes(AttributeScope attributeScope) {
        if (this.shutdown) {
            return;
        }
        this.attributeStore.clear(attributeScope);
        ExperimentState state = this.runner.currentState();
        if (state != null && (state.getGroup() instanceof ServerResponse)) {
            Map<String, Object> emptyMap = Collections.emptyMap();
            refreshExperiments(emptyMap, Collections.emptyMap(), new AttributesClearedCallback(this));
        }
    }

    /**
     * A missing class is logged at info level and missing methods at error level; either way
     * updateBridge stays inert. If the class loads but only the first method is found,
     * setAttributesMethod is set while setEnrolledMethod stays null.
     */
    private synchronized void loadBridge() {
        try {
            Class<?> cls = Class.forName(lookupStrings[29]);
            this.setAttributesMethod = cls.getDeclaredMethod(lookupStrings[34], String.class, Map.class);
            this.setEnrolledMethod = cls.getDeclaredMethod(lookupStrings[33], String.class, String[].class);
            Log2.info(TAG, lookupStrings[32]);
        } catch (ClassNotFoundException e) {
            Log2.info(TAG, lookupStrings[30]);
        } catch (NoSuchMethodException e2) {
            Log2.error(TAG, lookupStrings[31]);
        }
    }

    /**
     * Runs only when both methods were found and exporting is enabled, calling them as static
     * methods. The first gets the record's experiment and variant names; the second gets every
     * participated test as a name-plus-variant string. Reflection failures are logged and
     * swallowed.
     */
    public synchronized void updateBridge(ExperimentRecord experimentRecord) {
        Method method = this.setAttributesMethod;
        if (method != null) {
            Method method2 = this.setEnrolledMethod;
            if (method2 != null && this.thirdPartyEventExportingEnabled) {
                try {
                    String str = lookupStrings[55];
                    String experimentName = experimentRecord.getExperimentName();
                    String variantName = experimentRecord.getVariantName();
                    HashMap hashMap = new HashMap();
                    hashMap.put(lookupStrings[52], experimentRecord.getExperimentName());
                    hashMap.put(lookupStrings[54], experimentRecord.getVariantName());
                    hashMap.put(lookupStrings[51], experimentName + "" + variantName);
                    this.setAttributesMethod.invoke(null, str, hashMap);
                    // getTestInfo synchronizes on the same monitor, which Java lets this thread
                    // re-enter.
                    Map<String, ApptimizeTestInfo> testInfo = getTestInfo();
                    ArrayList arrayList = new ArrayList();
                    for (String str2 : testInfo.keySet()) {
                        ApptimizeTestInfo apptimizeTestInfo = testInfo.get(str2);
                        if (apptimizeTestInfo.userHasParticipated()) {
                            arrayList.add(apptimizeTestInfo.getTestName() + "" + apptimizeTestInfo.getEnrolledVariantName());
                        }
                    }
                    this.setEnrolledMethod.invoke(null, str, arrayList.toArray(new String[arrayList.size()]));
                } catch (IllegalAccessException e) {
                    Log2.error(TAG, lookupStrings[56]);
                } catch (InvocationTargetException e) {
                    Log2.error(TAG, lookupStrings[53]);
                }
            }
        }
    }

    /**
     * Returns an unmodifiable map keyed by experiment name. It is empty when there is no state or
     * the group is not a ServerResponse.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        HashMap<String, ApptimizeTestInfo> hashMap = new HashMap<>();
        ExperimentState state = this.runner.currentState();
        if (state == null) {
            return Collections.unmodifiableMap(hashMap);
        }
        ExperimentGroup group = state.getGroup();
        if (!(group instanceof ServerResponse)) {
            return Collections.unmodifiableMap(hashMap);
        }
        ServerResponse experimentCache = (ServerResponse) group;
        Map enrollmentTimes = this.variantStore.getEnrollmentTimes();
        // Enrolled ids without a record are logged and skipped, and a later record with the same
        // experiment name replaces the earlier entry.
        for (Long l : getEnrolledIds()) {
            ExperimentRecord record = experimentCache.getExperiment(l.longValue());
            if (record == null) {
                Log2.error(TAG, lookupStrings[39] + l + lookupStrings[40]);
                continue;
            }
            // Each date is null when its source is missing: no stored enrollment time, or no start
            // time on the record.
            Date date = null;
            if (enrollmentTimes.containsKey(l)) {
                date = new Date(((Long) enrollmentTimes.get(l)).longValue());
            }
            Date date2 = null;
            if (record.getStartTime() != null) {
                date2 = new Date(record.getStartTime().longValue());
            }
            ApptimizeTestInfo apptimizeTestInfo = new ApptimizeTestInfo(record.getExperimentName(), record.getVariantId(), record.getVariantName(), l, date2, date, this.variantStore.hasParticipated(l.longValue()));
            hashMap.put(record.getExperimentName(), apptimizeTestInfo);
        }
        return Collections.unmodifiableMap(hashMap);
    }

    /**
     * Covers every experiment in the group, not only enrolled ones, keyed by id, with each inner
     * map unmodifiable.
     */
    public synchronized Map<Long, Map<String, Object>> getExperimentInfo() {
        HashMap<Long, Map<String, Object>> hashMap = new HashMap<>();
        ExperimentState state = this.runner.currentState();
        if (state == null) {
            return Collections.unmodifiableMap(hashMap);
        }
        ExperimentGroup group = state.getGroup();
        if (!(group instanceof ServerResponse)) {
            return Collections.unmodifiableMap(hashMap);
        }
        for (ExperimentRecord next : ((ServerResponse) group).getExperiments()) {
            HashMap<String, Object> hashMap2 = new HashMap<>();
            hashMap2.put(lookupStrings[8], next.getId());
            hashMap2.put(lookupStrings[9], next.getVariantName());
            hashMap2.put(lookupStrings[10], next.getVariantId());
            hashMap2.put(lookupStrings[7], next.getExperimentName());
            hashMap.put(next.getId(), Collections.unmodifiableMap(hashMap2));
        }
        return Collections.unmodifiableMap(hashMap);
    }

    public String getInstallId() {
        return this.installId;
    }

    /**
     * A null listener turns off run callbacks, since notifyRun and notifyExperimentRun skip when
     * it is null.
     */
    public void setRunListener(Apptimize.OnExperimentRunListener onExperimentRunListener) {
        this.experimentRunListener = onExperimentRunListener;
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener onExperimentsProcessedListener) {
        this.processedListeners.add(onExperimentsProcessedListener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener onExperimentsProcessedListener) {
        this.processedListeners.remove(onExperimentsProcessedListener);
    }

    /**
     * Enrolled ids come from the runner's key set, not from trackedIds or activeIds.
     */
    final synchronized Set<Long> getEnrolledIds() {
        return this.runner.getKeySet();
    }

    public synchronized AppConfig getConfig() {
        return this.config;
    }

    /**
     * Null until the runner has produced a snapshot; getValue, enrollExperiment and notifyRun
     * return early in that case.
     */
    public synchronized Snapshot getCurrentState() {
        return this.runner.getSnapshot();
    }

    /**
     * Wraps the store's current map in a read-only view.
     */
    public synchronized Map<String, Object> getAttributes() {
        return Collections.unmodifiableMap(this.attributeStore.getCurrent());
    }

    public synchronized Map<String, Object> getPersistentAttributes() {
        return this.attributeStore.getPersistent();
    }

    public synchronized Map<String, Object> getAttributesFor(AttributeType attributeType) {
        return this.attributeStore.getByType(attributeType);
    }

    public synchronized Map<String, Object> getAttributesScope(AttributeScope attributeScope) {
        return this.attributeStore.getByScope(attributeScope);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        return Collections.unmodifiableMap(this.featureFlags.getFlags());
    }

    public synchronized Map<String, Set<String>> getEnrollmentGroups() {
        return Collections.unmodifiableMap(this.enrollmentManager.getGroups());
    }

    public synchronized List<Map<String, Object>> getHistory() {
        return Collections.unmodifiableList(this.historyStore.getHistory());
    }
}
