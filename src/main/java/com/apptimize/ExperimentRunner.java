/*
 * Keeps experiment state in two cache stores, a committed one and a pending one, and turns server
 * responses into an evaluated snapshot. Responses enter through submit or syncWith, pass through
 * the chain of image fetchers one handler at a time, and reach processEvent. processEvent runs
 * visitor pipelines over the response to build values, keys, forks, bindings and event names. The
 * result becomes the snapshot, is pushed to the config store, is fired over the event channel with
 * a checksum, and is handed to listeners on the main pool. The channel calls back into
 * restoreState, subscribeToEvents and commitFromMap, while currentQueue, refCount and snapshot are
 * guarded by this object's monitor.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Of the TimedAction methods, only getChecksum does work here; start, reset and stop have empty
 * bodies.
 */
public class ExperimentRunner implements TimedAction {

    final static String TAG = ExperimentRunner.class.getSimpleName();

    /**
     * Log messages and event-channel names, looked up by fixed index throughout the class, so an
     * entry's position is what ties it to its use.
     */
    private static final String[] STRINGS;

    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
        // Each entry is unmasked at its own index, so STRINGS[i] corresponds to encoded[i];
        // reordering the array changes which text every caller gets.
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        STRINGS = decoded;
    }

    // Strings are kept XOR-masked with a five-byte key and unmasked once at class load.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key value cycles with character position: positions 0, 5 and 10 use the first
            // case, positions 1, 6 and 11 the second, and so on.
            switch (index % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal unmasked entries share one String instance.
        return new String(chars).intern();
    }

    private final Environment config;
    /**
     * Not final because the builder call in the constructor sits inside a try; when method lookup
     * fails, the field keeps its default value.
     */
    private EventChannel bridge;
    private final List<ImageFetcher> handlers;
    private EventQueue source;
    private final ExperimentEngine engine;
    private final SdkConfigStore sink;
    private final FeatureFlagStore resolver;
    private final String ownerId;
    private final String sessionKey;
    /**
     * The committed queue is the baseline; submit writes here while a pending period is open, so
     * revertToCommitted later resumes from it.
     */
    private final CacheStore committedQueue;
    /**
     * Built in the constructor from the scheduler source; commitMetadata switches currentQueue to
     * it.
     */
    private final CacheStore pendingQueue;
    /**
     * Always refers to either committedQueue or pendingQueue, and hasPendingChanges compares
     * references, not contents.
     */
    CacheStore currentQueue;
    /**
     * Counts release calls during a pending period: the first releases the current queue, the
     * second reverts, and commitMetadata resets it to zero.
     */
    private int refCount = 0;
    /**
     * Null until restoreState, updateState or syncWith sets it; getChecksum and getKeySet treat
     * null as empty.
     */
    private Snapshot snapshot;
    /**
     * A copy-on-write list, so FlushTask and SubscribeTask can iterate on the main pool while
     * addListener appends under the lock.
     */
    List<ExperimentListener> callbacks = new CopyOnWriteArrayList<>();
    private SessionInfo session;

    public ExperimentRunner(CacheStore committedQueue,
                            EventQueue source,
                            EventQueue schedulerSource,
                            List<ImageFetcher> handlers,
                            ExperimentEngine engine,
                            SdkConfigStore sink,
                            FeatureFlagStore resolver,
                            String ownerId,
                            String sessionKey,
                            Environment config,
                            SessionInfo session) {
        this.currentQueue = committedQueue;
        this.committedQueue = committedQueue;
        this.source = source;
        this.handlers = handlers;
        this.engine = engine;
        this.sink = sink;
        this.resolver = resolver;
        this.ownerId = ownerId;
        this.sessionKey = sessionKey;
        this.config = config;
        this.session = session;
        // Logging happens before the pending store is opened, so the message precedes any restore
        // from the scheduler source.
        Log2.debug(TAG, STRINGS[9]);
        // The pending store reads from the scheduler source rather than from the source used for
        // snapshots.
        this.pendingQueue = new CacheStore(schedulerSource, config, true);
        // A saved pending state means the previous run ended mid-period, so the runner resumes on
        // the pending queue and hasPendingChanges is true from the start.
        if (pendingQueue.getState() != null) {
            this.currentQueue = pendingQueue;
            pendingQueue.release();
        }
        // Handlers are found by reflection on name and parameter types, so renaming restoreState,
        // subscribeToEvents or commitFromMap, or changing their parameters, fails here at run time
        // rather than at compile time.
        try {
            this.bridge = new EventChannelBuilder(ExperimentRunner.this)
                    .on(STRINGS[11],
                            ExperimentRunner.class.getDeclaredMethod(
                                    "restoreState", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .on(STRINGS[12], ExperimentRunner.class.getDeclaredMethod("subscribeToEvents"))
                    .on(STRINGS[10],
                            ExperimentRunner.class.getDeclaredMethod(
                                    "commitFromMap", Map.class))
                    .build(config.getThreads());
        } catch (NoSuchMethodException e) {
            // A failed lookup is logged and construction still completes.
            Log2.error(TAG, STRINGS[8], e);
        }
    }

    @Override
    public synchronized long getChecksum() {

        // An Adler32 over the checksum of the snapshot's ids followed by that of its names; the
        // order matters, and with no snapshot both sets are empty, so the value stays stable
        // before the first update.
        final Adler32 duration = new Adler32();
        Set<Long> ids = new HashSet<>();
        Set<String> keys = new HashSet<>();
        if (this.snapshot != null) {
            ids = this.snapshot.getIds();
            keys = this.snapshot.getNames();
        }
        CodecUtil.updateChecksum(duration, CodecUtil.checksumObject(ids));
        CodecUtil.updateChecksum(duration, CodecUtil.checksumObject(keys));

        return duration.getValue();

    }

    @Override
    public void start() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void stop() {

    }

    /**
     * Parameter sessionKey is separate from the field: the state stores the field first and the
     * argument second.
     */
    public synchronized void submit(
            final ServerResponse serverResponse,
            final String id,
            final String sessionKey,
            final StateChange eventsToResend,
            Set<Long> ids,
            ClientInfo info) {
        // With no pending period open, the response goes through the normal path with force false,
        // so isNewer decides whether handlers run.
        if (!hasPendingChanges()) {
            enqueueOrSend(
                    serverResponse,
                    id,
                    sessionKey,
                    false,
                    eventsToResend,
                    ids,
                    info);

        } else {
            // During a pending period the response is only recorded in the committed queue without
            // running handlers; eventsToResend and info are not consumed on this branch.
            final ExperimentState state =
                    new ExperimentState(this.sessionKey,
                            id,
                            sessionKey,
                            this.config.getRunner().getEnvironment(),
                            serverResponse,
                            ids);
            this.committedQueue.setState(state);
        }
    }

    public synchronized void syncWith(final StateChange toBeResent, final Set<Long> ids, final ClientInfo info, final Runnable onComplete) {
        final ExperimentState state = currentQueue.getState();
        // onComplete runs even when there is nothing to sync, so callers can rely on their
        // continuation firing exactly once per call.
        if (state == null) {
            Log2.warn(TAG, STRINGS[7]);
            onComplete.run();
            return;
        }
        final ExperimentGroup group = state.getGroup();
        // Server responses go through loadAll on each handler and then ProcessTask; any other
        // group reloads the snapshot from the source and only runs onComplete after the handlers.
        if (group instanceof ServerResponse) {
            runGuarded(group, new ProcessTask(this, group, toBeResent, state, ids, info, onComplete));
        } else {
            // The snapshot is replaced directly here, without a channel event or listener
            // notification.
            this.snapshot = ConfigParser.loadConfig(source.open(), config);
            runGuarded(group, new SyncTask(this, onComplete));
        }
    }

    /**
     * Runs after the handler chain, so the current state may have changed since the task was
     * created and is read again.
     */
    synchronized void resendIfNewer(final ExperimentGroup serverResponse,
                                            final StateChange eventsToResend,
                                            final ExperimentState state,
                                            final Set<Long> ids,
                                            final ClientInfo info) {
        final ExperimentState currentState = currentState();
        // An equal version is still processed: current 5 with incoming 5 proceeds, while current 6
        // with incoming 5 is dropped. The cast holds because ProcessTask is only built for
        // ServerResponse groups.
        if (currentState == null || currentState.getGroup().getVersion() <= serverResponse.getVersion()) {
            processEvent((ServerResponse) serverResponse, eventsToResend, state, ids, info);
        }
    }

    /**
     * The plain variant calls loadAsync on each handler, while createGuarded calls loadAll; both
     * run afterwards once the chain is exhausted.
     */
    private static Runnable createTask(final ExperimentGroup group, final LinkedNode<ImageFetcher> chain, final Runnable afterwards) {
        return new ExperimentTask(chain, afterwards, group);
    }

    static Runnable createGuarded(final ExperimentGroup group, final LinkedNode<ImageFetcher> chain, final Runnable afterwards) {
        return new GuardedExperimentTask(chain, afterwards, group);
    }

    private void runTask(final ExperimentGroup group, final Runnable afterwards) {
        // A fresh chain is built from the handler list on every call, so each run walks all
        // handlers from the first.
        createTask(group, LinkedNode.fromList(handlers), afterwards).run();
    }

    private void runGuarded(final ExperimentGroup serverResponse, final Runnable afterwards) {
        createGuarded(serverResponse, LinkedNode.fromList(handlers), afterwards).run();
    }

    /**
     * Has no effect unless this is the main service and a pending period is open.
     */
    void release() {
        if (!config.getThreads().isMainService() || !hasPendingChanges()) {
            return;
        }
        // Trace: 0 to 1 releases the current queue; 1 to 2 reverts, after which hasPendingChanges
        // is false and further calls return early until commitMetadata resets the count.
        refCount++;
        if (refCount == 2) {
            revertToCommitted();
            return;
        }
        if (refCount == 1) {
            currentQueue.release();
        }
    }

    public void commitMetadata(final ServerResponse serverResponse) {
        // The queue switch and count reset happen under the lock; the engine and channel calls
        // below run outside it, so they do not block other synchronized methods.
        synchronized (this) {
            refCount = 0;
            Log2.debug(TAG, STRINGS[15]);
            currentQueue = pendingQueue;
            currentQueue.release();
            currentQueue.flush();
        }
        // Metadata is enqueued with an empty id and a null session key, unlike revertToCommitted,
        // which passes the stored ones.
        engine.enqueueMetadata(serverResponse, "", null, true);
        try {
            // A failure to serialize the response only skips the channel event; the queue switch
            // above has already happened.
            bridge.fire(STRINGS[17], getChecksum(), new Object[]{JsonUtils.toMap(serverResponse.toJson())});
        } catch (JSONException e) {
            Log2.info(TAG, STRINGS[16], e);
            config.getErrorReporter().report(ErrorType.GENERAL, e);
        }
    }

    public void revertToCommitted() {

        ExperimentGroup group = null;
        ExperimentState state = null;
        synchronized (this) {
            // The outgoing queue is released first; when no pending period was open, this releases
            // the committed queue itself before reassigning it.
            currentQueue.release();
            currentQueue = committedQueue;
            state = currentQueue.getState();
            if (state != null) {
                group = state.getGroup();
            }
        }
        // When the committed store holds no state, group stays null and this test fails, so state
        // is never dereferenced while null.
        if (group instanceof ServerResponse) {
            engine.enqueueMetadata((ServerResponse) group, state.getId(), state.getSessionKey(), true);
        }
        // A null payload tells channel peers to drop to the committed state.
        bridge.fire(STRINGS[0], getChecksum(), new Object[]{null});
    }

    /**
     * Reached from the event channel: a null map means revert, and a map that fails to parse is
     * reported and leaves the state unchanged, with neither commit nor revert.
     */
    public void commitFromMap(final Map<Object, Object> eventMap) {
        if (eventMap == null) {
            revertToCommitted();
        } else {
            ServerResponse serverResponse = null;
            try {
                serverResponse = ServerResponse.fromJson(JsonUtils.toJsonObject(eventMap), config);
            } catch (JSONException e) {
                Log2.info(TAG, STRINGS[4], e);
                config.getErrorReporter().report(ErrorType.GENERAL, e);
            }
            if (serverResponse != null) {
                commitMetadata(serverResponse);
            }
        }
    }

    synchronized void enqueueOrSend(
            final ServerResponse serverResponse,
            final String id,
            final String sessionKey,
            final boolean force,
            StateChange eventsToResend,
            final Set<Long> uiIds,
            ClientInfo info) {

        final ExperimentState previousState = currentQueue.getState();
        final ExperimentState newState =
                new ExperimentState(this.sessionKey,
                        id,
                        sessionKey,
                        this.config.getRunner().getEnvironment(),
                        serverResponse, uiIds);

        // Handlers run and SequenceRunnable continues with the response's version; otherwise the
        // new state replaces the stored one without any processing.
        if (force || isNewer(previousState, newState)) {
            int code = serverResponse.getVersion();
            runTask(serverResponse, new SequenceRunnable(this, code, newState, serverResponse, eventsToResend, uiIds, info));
        } else {
            this.currentQueue.setState(newState);
        }

    }

    /**
     * Serializes each stored value to a plain map for the channel payload in updateState.
     */
    private static Map<String, Map<Object, Object>> toJsonMap(Map<String, StoredValue> values) {
        final Map<String, Map<Object, Object>> jsonValues = new HashMap<>();
        for (Map.Entry<String, StoredValue> entry : values.entrySet()) {
            jsonValues.put(entry.getKey(), JsonUtils.toMap(entry.getValue().toJson()));
        }
        return jsonValues;
    }

    /**
     * Inverse of toJsonMap; a deserialized object of the wrong type is rethrown as JSONException,
     * so restoreState's handler catches it and the whole restore is abandoned on the first bad
     * entry.
     */
    private Map<String, StoredValue> fromJsonMap(Map<String, Map<Object, Object>> values) {
        final Map<String, StoredValue> result = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> entry : values.entrySet()) {
            try {
                result.put(entry.getKey(),
                        (StoredValue) StringUtils.fromJson(JsonUtils.toJsonObject(entry.getValue()), config));
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Called only through the channel, with arguments in the order updateState fires them; on any
     * failure the previous snapshot is kept, and no listener is notified either way.
     */
    private synchronized void restoreState(final Map<Object, Object> eventData,
                                           final Map<String, Map<Object, Object>> values,
                                           final Map<String, Map<Object, Object>> keys,
                                           final Map<String, Long> forks,
                                           final Set<Long> ids,
                                           final Set<String> names,
                                           final List<Object> jsCode) {
        try {
            this.snapshot = new Snapshot(ExperimentState.fromJson(JsonUtils.toJsonObject(eventData), config),
                    fromJsonMap(values),
                    fromJsonMap(keys),
                    forks,
                    ids,
                    names,
                    Batch.parse(JsonUtils.toJsonArray(jsCode)));
        } catch (JSONException e) {
            Log2.info(TAG, STRINGS[13], e);
            config.getErrorReporter().report(ErrorType.GENERAL, e);
        } catch (DispatchException e) {
            Log2.info(TAG, STRINGS[14], e);
            config.getErrorReporter().report(ErrorType.GENERAL, e);
        }
    }

    private synchronized void updateState(final ExperimentState state,
                                          final Map<String, StoredValue> vals,
                                          final Map<String, StoredValue> keys,
                                          final Map<String, Long> forks,
                                          final Set<Long> ids,
                                          final Set<String> names,
                                          final List<Batch> bindings) {
        // The snapshot is replaced before firing, so the checksum sent with the event covers the
        // new ids and names.
        this.snapshot = new Snapshot(state, vals, keys, forks, ids, names, bindings);
        try {
            bridge.fire(STRINGS[3], getChecksum(), new Object[]{
                    JsonUtils.toMap(state.toJson()),
                    toJsonMap(vals),
                    toJsonMap(keys),
                    forks, ids, names, JsonUtils.toJsonArray(Batch.convert(bindings))});
        } catch (JSONException e) {
            Log2.info(TAG, STRINGS[2], e);
            config.getErrorReporter().report(ErrorType.GENERAL, e);
        }
    }

    synchronized void processEvent(
            final ServerResponse serverResponse,
            final StateChange eventsToResend,
            final ExperimentState state,
            final Set<Long> ids,
            final ClientInfo info) {

        // Events already queued for resending start the list, and entries the pipeline does not
        // claim are appended further down.
        final List<Experiment> updatedEvents = new ArrayList<>(eventsToResend.getItems());
        final Map<Long, Experiment> eventMap = eventsToResend.getEntries();
        // Flags must be resolved before extendedInfo is built, because withUser reads them from
        // the resolver.
        resolver.resolve(serverResponse.getMetadata(), info);
        final ClientInfo extendedInfo = info.withUser(resolver.getFlags())
                .with(session.getSession())
                .with(serverResponse.getVersion());
        final Map<String, StoredValue> values = new HashMap<>();
        final Map<String, StoredValue> keys = new HashMap<>();
        final Map<String, Long> forks = new HashMap<>();
        final Map<Long, Experiment> states = new HashMap<>();
        final Set<Long> uiIds = new HashSet<>();
        final Set<String> names = new HashSet<>();
        final List<Batch> bindings = new ArrayList<>();
        final ConfigStateBuilder batchBuilder = ConfigStateBuilder.create();

        // True when the response-level conditions do not all hold; a null condition list counts as
        // holding. It only vetoes payloads gated by all-conditions.
        boolean noPerDevice = !allMatch(serverResponse.getConditions(), extendedInfo);
        // With no ids, the simple pipeline runs too, and the map it receives as values is the
        // local keys, so its output lands in the snapshot's keys while values is filled only by
        // the full pipeline.
        if (ids.isEmpty()) {
            attachSimplePipeline(serverResponse, keys, forks, bindings, extendedInfo,
                    config);
        }

        // The collected event names are what updateState stores as the snapshot's names.
        final Set<String> keysToRemove = collectKeys(serverResponse, ids, extendedInfo);
        attachPipeline(
                serverResponse,
                eventMap,
                states,
                values,
                uiIds,
                forks,
                bindings,
                batchBuilder,
                ids,
                extendedInfo,
                ownerId,
                config);

        // Since && binds tighter than ||, a payload whose any-conditions match is always added.
        // With any false, all true and noPerDevice true it is skipped; with noPerDevice false it
        // is added.
        for (Payload payload : serverResponse.getPayloads()) {
            if (anyMatches(payload.getAnyConditions(), extendedInfo)
                    || allMatch(payload.getAllConditions(), extendedInfo) && !noPerDevice) {
                bindings.add(payload.toSession());
            }
        }

        // Events the pipeline did not record in states are carried forward for resending.
        for (Map.Entry<Long, Experiment> entry : eventMap.entrySet()) {
            if (!states.containsKey(entry.getKey())) {
                updatedEvents.add(entry.getValue());
            }
        }

        // The config store is updated before the snapshot is published and listeners are
        // scheduled.
        this.sink.setConfig(batchBuilder.build());
        updateState(state, values, keys, forks, uiIds, keysToRemove, bindings);
        // Listeners receive only the entries the pipeline recorded, plus the events still to
        // resend.
        flush(new StateChange(states, updatedEvents, -1L));
        Log2.verbose(TAG, STRINGS[5] + keysToRemove);
        Log2.verbose(TAG, STRINGS[6]);
    }

    /**
     * A null evaluation counts as no match; an empty list gives false.
     */
    private static boolean anyMatches(final List<Event> conditions, final ClientInfo info) {

        for (Event condition : conditions) {
            final Boolean result = condition.evaluate(info);
            if (result != null && result) {
                return true;
            }
        }

        return false;

    }

    /**
     * A null list passes, while any null or false evaluation fails: [true, null] gives false, and
     * an empty list gives true.
     */
    private static boolean allMatch(final List<Event> conditions, final ClientInfo info) {

        if (conditions == null) {
            return true;
        }

        for (Event condition : conditions) {
            final Boolean result = condition.evaluate(info);
            if (result == null || !result) {
                return false;
            }
        }

        return true;

    }

    private static Set<String> collectKeys(
            final ServerResponse serverResponse,
            final Set<Long> ids,
            final ClientInfo info) {
        // The collector is given the same filter and evaluator instances that the composite
        // visitor runs, so both see the same objects during a single traversal.
        final EventNameCollector collector = new EventNameCollector();
        final IdFilter idFilter = new IdFilter(ids);
        EventNameCollector.setIdFilter(collector, idFilter);
        final ConditionEvaluator conditionEvaluator = new ConditionEvaluator(info);
        EventNameCollector.setEvaluator(collector, conditionEvaluator);
        final CompositeVisitor visitor = new CompositeVisitor(collector);
        visitor.add(idFilter);
        visitor.add(conditionEvaluator);
        serverResponse.accept(visitor);
        return EventNameCollector.eventNamesOf(collector);
    }

    private static void attachPipeline(
            final ServerResponse serverResponse,
            final Map<Long, Experiment> eventMap,
            final Map<Long, Experiment> states,
            final Map<String, StoredValue> values,
            final Set<Long> uiIds,
            final Map<String, Long> forks,
            final List<Batch> bindings,
            final ConfigStateBuilder batchBuilder,
            final Set<Long> ids,
            final ClientInfo info,
            final String ownerId,
            final Environment config) {
        // The tracker writes into the caller's maps, sets and bindings list, so results reach
        // processEvent through these shared collections rather than a return value.
        final SessionTracker sessionTracker = new SessionTracker(eventMap, states, uiIds, values, forks, bindings, config);
        final TerminalVisitor endVisitor = new TerminalVisitor(null);
        final ChainVisitor batchBuilderAdapter = new ChainVisitor(batchBuilder);
        // Terminal visitor first, then the session tracker, then the batch-builder adapter.
        final VisitorChain endAdapters = new VisitorChain(endVisitor, new VisitorChain(sessionTracker, batchBuilderAdapter));
        final ConditionEvaluator evaluator = new ConditionEvaluator(info);

        final RangeVisitor overrideVisitor = new RangeVisitor();
        final SelectionVisitor dispatchVisitor = new SelectionVisitor();
        final IdFilter sessionIdFilter = new IdFilter(ids);
        final IdentityVisitor timeWarpVisitor = new IdentityVisitor();

        // The keyed visitor is the entry point: it runs the five visitors added below and hands
        // off to the end adapters.
        final KeyedLookupVisitor keyedVisitor = new KeyedLookupVisitor(ownerId, endAdapters);
        keyedVisitor.add(evaluator);
        keyedVisitor.add(sessionIdFilter);
        keyedVisitor.add(overrideVisitor);
        keyedVisitor.add(dispatchVisitor);
        keyedVisitor.add(timeWarpVisitor);

        // Wiring must finish before accept, because the visitors reach each other through these
        // setters; the range visitor points back to the keyed visitor, which makes the graph
        // cyclic.
        SelectionVisitor.setRangeVisitor(dispatchVisitor, overrideVisitor);
        SelectionVisitor.setEvaluator(dispatchVisitor, evaluator);
        SelectionVisitor.setIdFilter(dispatchVisitor, sessionIdFilter);
        RangeVisitor.setLookup(overrideVisitor, keyedVisitor);
        TerminalVisitor.setEvaluator(endVisitor, evaluator);
        TerminalVisitor.setIdFilter(endVisitor, sessionIdFilter);
        TerminalVisitor.setDispatchVisitor(endVisitor, dispatchVisitor);
        ChainVisitor.setDispatchVisitor(batchBuilderAdapter, dispatchVisitor);
        SessionTracker.setRecordVisitor(sessionTracker, timeWarpVisitor);
        SessionTracker.setSelection(sessionTracker, dispatchVisitor);

        serverResponse.accept(keyedVisitor);

    }

    private static void attachSimplePipeline(
            ServerResponse serverResponse,
            Map<String, StoredValue> values,
            Map<String, Long> forks,
            List<Batch> bindings,
            ClientInfo info,
            Environment config) {
        // The visitor writes into the caller's collections, and the converter and evaluator given
        // to it are the same instances added to the composite below.
        final ConditionVisitor sessionVisitor = new ConditionVisitor(values, forks, bindings, config);
        final IdentityConverter converter = new IdentityConverter();
        ConditionVisitor.setConverter(sessionVisitor, converter);
        final ConditionEvaluator evaluator = new ConditionEvaluator(info);
        ConditionVisitor.setEvaluator(sessionVisitor, evaluator);
        serverResponse.accept(new CompositeVisitor(sessionVisitor).add(evaluator).add(converter));
    }

    /**
     * Returns false only when the old state is a server response with the same id and active ids
     * and a version no lower. Example: old v3 "a" {1,2} against new v2 "a" {1,2} gives false; new
     * v2 "b" gives true despite the lower version.
     */
    private static boolean isNewer(final ExperimentState oldState, final ExperimentState state) {
        if (oldState == null) {
            return true;
        }
        if (state.getGroup().getVersion() > oldState.getGroup().getVersion()) {
            return true;
        }
        if (!(oldState.getGroup() instanceof ServerResponse)) {
            return true;
        }
        if (!state.getId().equals(oldState.getId())) {
            return true;
        }
        return !state.getActiveIds().equals(oldState.getActiveIds());
    }

    public synchronized void addListener(final ExperimentListener listener) {
        callbacks.add(listener);
    }

    private synchronized void flush(final StateChange eventsToResend) {

        // Listener notification is posted to the main pool, while the channel event below fires at
        // once on the calling thread, so peers may hear before local listeners run.
        this.config.getRunner().execute(ThreadPools.main, new FlushTask(this, eventsToResend));

        this.bridge.fire(STRINGS[1], getChecksum(), new Object[0]);

    }

    /**
     * Reached only through the channel; it posts onReset to every listener on the main pool.
     */
    private synchronized void subscribeToEvents() {
        this.config.getRunner().execute(ThreadPools.main, new SubscribeTask(this));
    }

    final synchronized boolean hasPendingChanges() {
        return this.currentQueue != this.committedQueue;
    }

    public synchronized ExperimentState currentState() {
        return currentQueue.getState();
    }

    public synchronized Set<Long> getKeySet() {
        // Returns an empty set when no snapshot exists yet.
        return snapshot != null ? snapshot.getIds() : Collections.<Long>emptySet();
    }

    public synchronized Snapshot getSnapshot() {
        return snapshot;
    }


    /** Runs the next handler of the chain asynchronously, then the given task. */
    static class ExperimentTask implements Runnable {
        private final LinkedNode<ImageFetcher> chain;
        private final Runnable afterwards;
        private final ExperimentGroup group;

        ExperimentTask(LinkedNode<ImageFetcher> chain, Runnable afterwards, ExperimentGroup group) {
            this.chain = chain;
            this.afterwards = afterwards;
            this.group = group;
        }

        @Override
        public void run() {
            if (chain == null) {
                afterwards.run();
            } else {
                // Each step passes a new task for the rest of the chain as the handler's callback,
                // so the next handler starts only when the current one calls back, and afterwards
                // runs after the last.
                chain.getValue().loadAsync(group, new ExperimentTask(chain.getNext(), afterwards, group));
            }
        }
    }

    /** Runs the next handler of the chain from what it already holds, then the given task. */
    static class GuardedExperimentTask implements Runnable {
        private final LinkedNode<ImageFetcher> chain;
        private final Runnable afterwards;
        private final ExperimentGroup group;

        GuardedExperimentTask(LinkedNode<ImageFetcher> chain, Runnable afterwards, ExperimentGroup group) {
            this.chain = chain;
            this.afterwards = afterwards;
            this.group = group;
        }

        @Override
        public void run() {
            if (chain == null) {
                afterwards.run();
            } else {
                // Same pattern as ExperimentTask, but each handler is driven through loadAll.
                chain.getValue().loadAll(group, new GuardedExperimentTask(chain.getNext(), afterwards, group));
            }
        }
    }

    /**
     * Continuation for server responses in syncWith: it processes the response if it is not older
     * than the current state, then runs the caller's callback.
     */
    static class ProcessTask implements Runnable {
        private final ExperimentRunner runner;
        private final ExperimentGroup group;
        private final StateChange toBeResent;
        private final ExperimentState state;
        private final Set<Long> ids;
        private final ClientInfo info;
        private final Runnable onComplete;

        ProcessTask(ExperimentRunner runner, ExperimentGroup group, StateChange toBeResent, ExperimentState state,
                    Set<Long> ids, ClientInfo info, Runnable onComplete) {
            this.runner = runner;
            this.group = group;
            this.toBeResent = toBeResent;
            this.state = state;
            this.ids = ids;
            this.info = info;
            this.onComplete = onComplete;
        }

        @Override
        public void run() {
            runner.resendIfNewer(group, toBeResent, state, ids, info);
            onComplete.run();
        }
    }

    /**
     * Continuation for non-server groups in syncWith; it only runs the callback.
     */
    static class SyncTask implements Runnable {
        private final ExperimentRunner runner;
        private final Runnable onComplete;

        SyncTask(ExperimentRunner runner, Runnable onComplete) {
            this.runner = runner;
            this.onComplete = onComplete;
        }

        @Override
        public void run() {
            onComplete.run();
        }
    }

    /**
     * Runs on the main pool and passes false with the computed state change to each listener.
     */
    static class FlushTask implements Runnable {
        private final ExperimentRunner runner;
        private final StateChange results;

        FlushTask(ExperimentRunner runner, StateChange results) {
            this.runner = runner;
            this.results = results;
        }

        @Override
        public void run() {
            for (ExperimentListener listener : runner.callbacks) {
                listener.onStateChanged(false, results);
            }
        }
    }

    /**
     * Runs on the main pool and calls onReset on each listener.
     */
    static class SubscribeTask implements Runnable {
        private final ExperimentRunner runner;

        SubscribeTask(ExperimentRunner runner) {
            this.runner = runner;
        }

        @Override
        public void run() {
            for (ExperimentListener listener : runner.callbacks) {
                listener.onReset();
            }
        }
    }
}
