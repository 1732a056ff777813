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

public class ExperimentRunner implements RunnerComponent {

    final static String TAG = ExperimentRunner.class.getSimpleName();

    private static final String[] STRINGS;

    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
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
        return new String(chars).intern();
    }

    private final EventSink config;
    private JsBridge bridge;
    private final List<Handler> handlers;
    private EventQueue source;
    private final ExperimentManager3 dispatcher;
    private final ConfigStore2 sink;
    private final ExperimentStore resolver;
    private final String ownerId;
    private final String sessionKey;
    private final CacheStore committedQueue;
    private final CacheStore pendingQueue;
    CacheStore currentQueue;
    private int refCount = 0;
    private Snapshot snapshot;
    List<ExperimentListener> callbacks = new CopyOnWriteArrayList<>();
    private SessionInfo session;

    public ExperimentRunner(CacheStore committedQueue,
                            EventQueue source,
                            EventQueue schedulerSource,
                            List<Handler> handlers,
                            ExperimentManager3 dispatcher,
                            ConfigStore2 sink,
                            ExperimentStore resolver,
                            String ownerId,
                            String sessionKey,
                            EventSink config,
                            SessionInfo session) {
        this.currentQueue = committedQueue;
        this.committedQueue = committedQueue;
        this.source = source;
        this.handlers = handlers;
        this.dispatcher = dispatcher;
        this.sink = sink;
        this.resolver = resolver;
        this.ownerId = ownerId;
        this.sessionKey = sessionKey;
        this.config = config;
        this.session = session;
        Log2.debug(TAG, STRINGS[9]);
        this.pendingQueue = new CacheStore(schedulerSource, config, true);
        if (pendingQueue.getState() != null) {
            this.currentQueue = pendingQueue;
            pendingQueue.release();
        }
        try {
            this.bridge = new BridgeBuilder(ExperimentRunner.this)
                    .register(STRINGS[11],
                            ExperimentRunner.class.getDeclaredMethod(
                                    "", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .register(STRINGS[12], ExperimentRunner.class.getDeclaredMethod(""))
                    .register(STRINGS[10],
                            ExperimentRunner.class.getDeclaredMethod(
                                    "", Map.class))
                    .build(config.getSettings());
        } catch (NoSuchMethodException e) {
            Log2.error(TAG, STRINGS[8], e);
        }
    }

    @Override
    public synchronized long getDuration() {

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
    public void pause() {

    }

    @Override
    public void stop() {

    }

    public synchronized void submit(
            final ServerResponse serverResponse,
            final String id,
            final String sessionKey,
            final ComponentSnapshot eventsToResend,
            Set<Long> ids,
            ClientInfo info) {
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
            final ExperimentState state =
                    new ExperimentState(this.sessionKey,
                            id,
                            sessionKey,
                            this.config.getRunner().getEnvironment(),
                            serverResponse,
                            ids);
            this.committedQueue.add(state);
        }
    }

    public synchronized void syncWith(final ComponentSnapshot toBeResent, final Set<Long> ids, final ClientInfo info, final Runnable onComplete) {
        final ExperimentState state = currentQueue.getState();
        if (state == null) {
            Log2.warn(TAG, STRINGS[7]);
            onComplete.run();
            return;
        }
        final ExperimentGroup group = state.getGroup();
        if (group instanceof ServerResponse) {
            runGuarded(group, new ProcessTask(this, group, toBeResent, state, ids, info, onComplete));
        } else {
            this.snapshot = ConfigParser.loadConfig(source.open(), config);
            runGuarded(group, new SyncTask(this, onComplete));
        }
    }

    private synchronized void resendIfNewer(final ExperimentGroup serverResponse,
                                            final ComponentSnapshot eventsToResend,
                                            final ExperimentState state,
                                            final Set<Long> ids,
                                            final ClientInfo info) {
        final ExperimentState currentState = currentState();
        if (currentState == null || currentState.getGroup().getVersion() <= serverResponse.getVersion()) {
            processEvent((ServerResponse) serverResponse, eventsToResend, state, ids, info);
        }
    }

    private static Runnable createTask(final ExperimentGroup group, final LinkedNode<Handler> chain, final Runnable afterwards) {
        return new ExperimentTask(chain, afterwards, group);
    }

    static Runnable createGuarded(final ExperimentGroup group, final LinkedNode<Handler> chain, final Runnable afterwards) {
        return new GuardedExperimentTask(chain, afterwards, group);
    }

    private void runTask(final ExperimentGroup group, final Runnable afterwards) {
        createTask(group, LinkedNode.fromList(handlers), afterwards).run();
    }

    private void runGuarded(final ExperimentGroup serverResponse, final Runnable afterwards) {
        createGuarded(serverResponse, LinkedNode.fromList(handlers), afterwards).run();
    }

    void release() {
        if (!config.getSettings().isEnabled() || !hasPendingChanges()) {
            return;
        }
        refCount++;
        if (refCount == 2) {
            revertToCommitted();
            return;
        }
        if (refCount == 1) {
            currentQueue.release();
        }
    }

    public void commitEvent(final ServerResponse serverResponse) {
        synchronized (this) {
            refCount = 0;
            Log2.debug(TAG, STRINGS[15]);
            currentQueue = pendingQueue;
            currentQueue.release();
            currentQueue.flush();
        }
        dispatcher.submit(serverResponse, "", null, true);
        try {
            bridge.call(STRINGS[17], getDuration(), new Object[]{JsonUtils.wrapValue(serverResponse.getAttributes())});
        } catch (JSONException e) {
            Log2.info(TAG, STRINGS[16], e);
            config.getReporter().report(ErrorType.GENERAL, e);
        }
    }

    public void revertToCommitted() {

        ExperimentGroup group = null;
        ExperimentState state = null;
        synchronized (this) {
            currentQueue.release();
            currentQueue = committedQueue;
            state = currentQueue.getState();
            if (state != null) {
                group = state.getGroup();
            }
        }
        if (group instanceof ServerResponse) {
            dispatcher.submit((ServerResponse) group, state.getId(), state.getSessionKey(), true);
        }
        bridge.call(STRINGS[0], getDuration(), new Object[]{null});
    }

    public void commitFromMap(final Map<Object, Object> eventMap) {
        if (eventMap == null) {
            revertToCommitted();
        } else {
            ServerResponse serverResponse = null;
            try {
                serverResponse = ServerResponse.fromJson(JsonUtils.toJsonObject(eventMap), config);
            } catch (JSONException e) {
                Log2.info(TAG, STRINGS[4], e);
                config.getReporter().report(ErrorType.GENERAL, e);
            }
            if (serverResponse != null) {
                commitEvent(serverResponse);
            }
        }
    }

    synchronized void enqueueOrSend(
            final ServerResponse serverResponse,
            final String id,
            final String sessionKey,
            final boolean force,
            ComponentSnapshot eventsToResend,
            final Set<Long> uiIds,
            ClientInfo info) {

        final ExperimentState previousState = currentQueue.getState();
        final ExperimentState newState =
                new ExperimentState(this.sessionKey,
                        id,
                        sessionKey,
                        this.config.getRunner().getEnvironment(),
                        serverResponse, uiIds);

        if (force || isNewer(previousState, newState)) {
            int code = serverResponse.getVersion();
            runTask(serverResponse, new SubmitTask(this, code, newState, serverResponse, eventsToResend, uiIds, info));
        } else {
            this.currentQueue.add(newState);
        }

    }

    private static Map<String, Map<Object, Object>> toJsonMap(Map<String, StoredValue> values) {
        final Map<String, Map<Object, Object>> jsonValues = new HashMap<>();
        for (Map.Entry<String, StoredValue> entry : values.entrySet()) {
            jsonValues.put(entry.getKey(), JsonUtils.wrapValue(entry.getValue().getValue()));
        }
        return jsonValues;
    }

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
                    JsonSerializable.convert(JsonUtils.toJsonArray(jsCode)));
        } catch (JSONException e) {
            Log2.info(TAG, STRINGS[13], e);
            config.getReporter().report(ErrorType.GENERAL, e);
        } catch (DispatchException e) {
            Log2.info(TAG, STRINGS[14], e);
            config.getReporter().report(ErrorType.GENERAL, e);
        }
    }

    private synchronized void updateState(final ExperimentState state,
                                          final Map<String, StoredValue> vals,
                                          final Map<String, StoredValue> keys,
                                          final Map<String, Long> forks,
                                          final Set<Long> ids,
                                          final Set<String> names,
                                          final List<JsonSerializable> bindings) {
        this.snapshot = new Snapshot(state, vals, keys, forks, ids, names, bindings);
        try {
            bridge.call(STRINGS[3], getDuration(), new Object[]{
                    JsonUtils.wrapValue(state.getAttributes()),
                    toJsonMap(vals),
                    toJsonMap(keys),
                    forks, ids, names, JsonUtils.toJsonArray(JsonSerializable.convert(bindings))});
        } catch (JSONException e) {
            Log2.info(TAG, STRINGS[2], e);
            config.getReporter().report(ErrorType.GENERAL, e);
        }
    }

    private synchronized void processEvent(
            final ServerResponse serverResponse,
            final ComponentSnapshot eventsToResend,
            final ExperimentState state,
            final Set<Long> ids,
            final ClientInfo info) {

        final List<Object> updatedEvents = new ArrayList<>(eventsToResend.getItems());
        final Map<Long, StateEntry> eventMap = eventsToResend.getEntries();
        resolver.resolve(serverResponse.getMetadata(), info);
        final ClientInfo extendedInfo = info.withUser(resolver.getUser())
                .with(session.getSession())
                .with(serverResponse.getVersion());
        final Map<String, StoredValue> values = new HashMap<>();
        final Map<String, StoredValue> keys = new HashMap<>();
        final Map<String, Long> forks = new HashMap<>();
        final Map<Long, StateEntry> states = new HashMap<>();
        final Set<Long> uiIds = new HashSet<>();
        final Set<String> names = new HashSet<>();
        final List<JsonSerializable> bindings = new ArrayList<>();
        final BatchBuilder batchBuilder = BatchBuilder.create();

        boolean noPerDevice = !allMatch(serverResponse.getConditions(), extendedInfo);
        if (ids.isEmpty()) {
            attachSimplePipeline(serverResponse, keys, forks, bindings, extendedInfo,
                    config);
        }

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

        for (Payload payload : serverResponse.getPayloads()) {
            if (anyMatches(payload.getSessionEvents(), extendedInfo)
                    || allMatch(payload.getDeviceEvents(), extendedInfo) && !noPerDevice) {
                bindings.add(payload.toSession());
            }
        }

        for (Map.Entry<Long, StateEntry> entry : eventMap.entrySet()) {
            if (!states.containsKey(entry.getKey())) {
                updatedEvents.add(entry.getValue());
            }
        }

        this.sink.store(batchBuilder.build());
        updateState(state, values, keys, forks, uiIds, keysToRemove, bindings);
        flush(new ComponentSnapshot(states, updatedEvents, -1L));
        Log2.verbose(TAG, STRINGS[5] + keysToRemove);
        Log2.verbose(TAG, STRINGS[6]);
    }

    private static boolean anyMatches(final List<Condition> conditions, final ClientInfo info) {

        for (Condition condition : conditions) {
            final Boolean result = condition.evaluate(info);
            if (result != null && result) {
                return true;
            }
        }

        return false;

    }

    private static boolean allMatch(final List<Condition> conditions, final ClientInfo info) {

        if (conditions == null) {
            return true;
        }

        for (Condition condition : conditions) {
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
        final EventNameCollector collector = new EventNameCollector();
        final IdFilter idFilter = new IdFilter(ids);
        EventNameCollector.setIdFilter(collector, idFilter);
        final ConditionEvaluator conditionEvaluator = new ConditionEvaluator(info);
        EventNameCollector.setEvaluator(collector, conditionEvaluator);
        final CollectingVisitor visitor = new CollectingVisitor(collector);
        visitor.setIdFilter(idFilter);
        visitor.setConditionEvaluator(conditionEvaluator);
        serverResponse.accept(visitor);
        return EventNameCollector.getNames(collector);
    }

    private static void attachPipeline(
            final ServerResponse serverResponse,
            final Map<Long, StateEntry> eventMap,
            final Map<Long, StateEntry> states,
            final Map<String, StoredValue> values,
            final Set<Long> uiIds,
            final Map<String, Long> forks,
            final List<JsonSerializable> bindings,
            final BatchBuilder batchBuilder,
            final Set<Long> ids,
            final ClientInfo info,
            final String ownerId,
            final EventSink config) {
        final SessionTracker sessionTracker = new SessionTracker(eventMap, states, uiIds, values, forks, bindings, config);
        final TerminalVisitor endVisitor = new TerminalVisitor(null);
        final ChainVisitor batchBuilderAdapter = new ChainVisitor(batchBuilder);
        final VisitorChain endAdapters = new VisitorChain(endVisitor, new VisitorChain(sessionTracker, batchBuilderAdapter));
        final ConditionEvaluator evaluator = new ConditionEvaluator(info);

        final NodeVisitor overrideVisitor = new NodeVisitor();
        final NodeVisitor2 dispatchVisitor = new NodeVisitor2();
        final IdFilter sessionIdFilter = new IdFilter(ids);
        final NodeVisitor3 timeWarpVisitor = new NodeVisitor3();

        final KeyedLookupVisitor keyedVisitor = new KeyedLookupVisitor(ownerId, endAdapters);
        keyedVisitor.add(evaluator);
        keyedVisitor.add(sessionIdFilter);
        keyedVisitor.add(overrideVisitor);
        keyedVisitor.add(dispatchVisitor);
        keyedVisitor.add(timeWarpVisitor);

        NodeVisitor2.setOverrideVisitor(dispatchVisitor, overrideVisitor);
        NodeVisitor2.setEvaluator(dispatchVisitor, evaluator);
        NodeVisitor2.setIdFilter(dispatchVisitor, sessionIdFilter);
        NodeVisitor.setKeyedVisitor(overrideVisitor, keyedVisitor);
        TerminalVisitor.setEvaluator(endVisitor, evaluator);
        TerminalVisitor.setIdFilter(endVisitor, sessionIdFilter);
        TerminalVisitor.setDispatchVisitor(endVisitor, dispatchVisitor);
        ChainVisitor.setDispatchVisitor(batchBuilderAdapter, dispatchVisitor);
        SessionTracker.setTimeWarpVisitor(sessionTracker, timeWarpVisitor);
        SessionTracker.setDispatchVisitor(sessionTracker, dispatchVisitor);

        serverResponse.accept(keyedVisitor);

    }

    private static void attachSimplePipeline(
            ServerResponse serverResponse,
            Map<String, StoredValue> values,
            Map<String, Long> forks,
            List<JsonSerializable> bindings,
            ClientInfo info,
            EventSink config) {
        final ConditionVisitor sessionVisitor = new ConditionVisitor(values, forks, bindings, config);
        final IdentityConverter converter = new IdentityConverter();
        ConditionVisitor.setConverter(sessionVisitor, converter);
        final ConditionEvaluator evaluator = new ConditionEvaluator(info);
        ConditionVisitor.setEvaluator(sessionVisitor, evaluator);
        serverResponse.accept(new ConditionVisitor2(sessionVisitor).with(evaluator).setIds(converter));
    }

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
        return !state.getKeys().equals(oldState.getKeys());
    }

    public synchronized void addListener(final ExperimentListener listener) {
        callbacks.add(listener);
    }

    private synchronized void flush(final ComponentSnapshot eventsToResend) {

        this.config.getRunner().execute(ThreadPools.main, new FlushTask(this, eventsToResend));

        this.bridge.call(STRINGS[1], getDuration(), new Object[0]);

    }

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
        return snapshot != null ? snapshot.getIds() : Collections.<Long>emptySet();
    }

    public synchronized Snapshot getSnapshot() {
        return snapshot;
    }

}
