/*
 * Builds and publishes the Apptimize SDK's runtime objects on a worker thread. Everything runs
 * under Apptimize.lock. The connection URL, config source and app key are resolved from the
 * supplied properties, falling back to DebugFlags and the constructor arguments. Run then opens
 * two event queues, builds the network client, the stores and the ExperimentEngine, and assigns
 * the results to Apptimize's static fields (store, updater, manager, viewTracker, eventReporter,
 * configMonitor). A dashboard session is built only when debug mode is decided. An
 * ApptimizeException is logged and swallowed.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Properties;

final class SetupTask implements Runnable
{
    final PairingInfo pairingInfo;
    /**
     * Used as the app key only when the properties carry no API key of their own.
     */
    final String inputAppKey;
    final Context context;
    final Properties configurableProperties;
    final ApptimizeOptions options;
    /**
     * Filled once by the static initializer and indexed by run for log text and the URL and
     * attribute name.
     */
    private static final String[] strings;

    static {
        // Each entry is decoded in place order, so strings has the same length and run may use
        // indices 0 through 11.
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    /**
     * Only stores references; no setup work happens until run is called.
     */
    SetupTask( final String appKey, final Context context, final Properties properties, final ApptimizeOptions options, final PairingInfo pairingInfo ) {
        super();
        this.inputAppKey = appKey;
        this.context = context;
        this.configurableProperties = properties;
        this.options = options;
        this.pairingInfo = pairingInfo;
    }

    // Strings are stored XOR-masked and unmasked once when the class loads.
    private static String decode( final String s ) {
        // toCharArray returns a copy, so the argument string is left untouched while its
        // characters are XORed.
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ maskAt(i));
        }
        return new String(chars).intern();
    }

    /**
     * The mask repeats with period five; for example, index 7 gives 7 % 5 = 2 and mask 116, and
     * index 10 gives 0 and mask 115.
     */
    private static int maskAt( final int index ) {
        switch (index % 5) {
            case 0:
                return 115;
            case 1:
                return 123;
            case 2:
                return 116;
            case 3:
                return 98;
            default:
                return 16;
        }
    }

    @Override
    public void run() {
        // Read once before taking the lock, so a single value steers every later branch that
        // checks it.
        final boolean ApptimizeShouldLog = Apptimize.controlFlag;
        try {
            // All construction and publishing of the static fields happens while holding this
            // lock, so code synchronizing on it waits for setup to finish or fail.
            synchronized (Apptimize.lock) {
                Log2.debug(Apptimize.TAG, strings[4] + this.inputAppKey + strings[3]);
                final SessionHandle session = SessionFactory.begin();
                final String installId = DeviceUtils.loadInstallId(this.context, Apptimize.environment);
                // Precedence runs lowest to highest: the built-in value, then
                // DebugFlags.serverUrl, then the URL from the properties.
                String connectionUrl = strings[11];
                if (DebugFlags.serverUrl != null) {
                    connectionUrl = DebugFlags.serverUrl;
                }
                final String urlOverride = ExperimentManager.getConnectionUrl(this.configurableProperties);
                if (urlOverride != null) {
                    connectionUrl = urlOverride;
                }
                // A null result means the properties do not set the option, so the DebugFlags
                // default is used.
                Boolean customConfigEnabled = ExperimentManager.getCustomConfigEnabled(this.configurableProperties);
                if (customConfigEnabled == null) {
                    customConfigEnabled = DebugFlags.customConfigEnabled;
                }
                ConfigStore configStore;
                chooseConfig: {
                    if (customConfigEnabled) {
                        // The custom config is loaded lazily, only on first need.
                        if (DebugFlags.customConfig == null) {
                            DebugFlags.loadCustomConfig();
                        }
                        configStore = new ConfigStore(DebugFlags.customConfig);
                        if (!ApptimizeShouldLog) {
                            break chooseConfig;
                        }
                    }
                    configStore = new ConfigStore();
                }
                // This resolved key, not inputAppKey, is what the network client, engine,
                // dispatcher and manager receive.
                String appKey = ExperimentManager.getApiKey(this.configurableProperties);
                if (appKey == null) {
                    appKey = this.inputAppKey;
                }
                // Most stores write to the primary queue; the secondary queue goes only to the
                // engine and the manager.
                final EventQueue primaryQueue = StorageFactory.open(this.context, StorageKeys.PRIMARY, ThreadPools.DEFAULT);
                final EventQueue secondaryQueue = StorageFactory.open(this.context, StorageKeys.SECONDARY, ThreadPools.DEFAULT);
                // Created before NetworkClient because the client takes the store as an argument.
                Apptimize.store = new ApptimizeStore(this.context, Apptimize.preferences, Apptimize.environment);
                final AppCredentials appCredentials = new AppCredentials(DeviceUtils.getSdkVersion(), DeviceUtils.getDeviceModelName());
                final NetworkClient networkClient = new NetworkClient(configStore, new SecureRandom(), appCredentials, appKey, Apptimize.environment, Apptimize.store);
                final boolean developerModeDisabled = DebugFlags.developerModeDisabled;
                boolean debugModeEnabled = false;
                // Both disable switches must be off, then any of three tests enables debug mode;
                // thanks to short-circuiting, verifyAndStore runs only when the property flag and
                // the debuggable check are both false.
                if (!developerModeDisabled && !this.options.isDeveloperModeDisabled() && (ExperimentManager.getDebugFlag(this.configurableProperties) || DeviceUtils.isDebuggable(this.context, Apptimize.environment) || DeviceUtils.verifyAndStore(this.context, appKey, this.pairingInfo, networkClient, Apptimize.environment))) {
                    debugModeEnabled = true;
                }
                checkProcess: {
                    // A secondary process without multiprocess mode marks the SDK status disabled
                    // with SECONDARY_PROCESS, yet construction below still proceeds.
                    if (DeviceUtils.isSecondaryProcess(this.context)) {
                        if (this.options.isMultiprocessModeEnabled()) {
                            Log2.debug(Apptimize.TAG, strings[6]);
                            if (!ApptimizeShouldLog) {
                                break checkProcess;
                            }
                        }
                        Log2.info(Apptimize.TAG, strings[2]);
                        Apptimize.environment.getStatus().setDisabled(DisableReason.SECONDARY_PROCESS);
                        if (!ApptimizeShouldLog) {
                            break checkProcess;
                        }
                    }
                    // Reached in the main process when multiprocess mode was requested, which only
                    // produces a warning.
                    if (this.options.isMultiprocessModeEnabled()) {
                        Log2.warn(Apptimize.TAG, strings[9]);
                    }
                }
                // the crash marker stays only if this setup does not finish
                Apptimize.stateGuard.writeCacheFile("setup did not finish");
                // These stores share the primary queue and environment, so their events land in
                // one persisted stream.
                final MetricsTracker metricsTracker = new MetricsTracker(primaryQueue, Apptimize.environment);
                final AttributeStore attributeStore = new AttributeStore(primaryQueue, Apptimize.environment);
                final HistoryStore historyStore = new HistoryStore(primaryQueue, Apptimize.environment);
                final EventLogger eventLogger = new EventLogger(primaryQueue, attributeStore, historyStore, Apptimize.uploadScheduler, Apptimize.environment, EventStoreFactory.create(primaryQueue, Apptimize.environment, ThreadPools.STORAGE), new WorkQueue(ThreadPools.BACKGROUND));
                // Paired with signalReady near the end, once the manager and event reporter exist.
                eventLogger.scheduleReadySignal();
                final VariantStore variantStore = new VariantStore(primaryQueue, Apptimize.environment);
                final CacheStore cacheStore = new CacheStore(primaryQueue, Apptimize.environment, false);
                final FeatureFlagStore featureFlagStore = new FeatureFlagStore(primaryQueue, Apptimize.environment);
                final EventBuffer eventBuffer = new EventBuffer();
                final ImageCache imageCache = new ImageCache(this.context, eventBuffer, ThreadPools.DEFAULT, Apptimize.store, Apptimize.environment);
                final EnrollmentManager enrollmentManager = new EnrollmentManager(primaryQueue, Apptimize.environment, networkClient, eventBuffer, ThreadPools.DEFAULT);
                ImageFetcher imageSource;
                // With image capture disabled the engine gets a NullImageSource, but imageCache is
                // still built and handed to the view tracker.
                if (Apptimize.isImageCaptureDisabled()) {
                    imageSource = new NullImageSource();
                    if (ApptimizeShouldLog) {
                        imageSource = imageCache;
                    }
                }
                else {
                    imageSource = imageCache;
                }
                // One SdkConfigStore is shared by the dispatcher, engine and updater so they all
                // use the same config id.
                final SdkConfigStore sdkConfigStore = new SdkConfigStore(Apptimize.environment, ExperimentManager.getConfigId(this.configurableProperties));
                final EventDispatcher eventDispatcher = new EventDispatcher(appKey, installId, networkClient, sdkConfigStore, this.configurableProperties, Apptimize.environment);
                final ExperimentEngine engine = new ExperimentEngine(cacheStore, eventLogger, historyStore, metricsTracker, attributeStore, featureFlagStore, enrollmentManager, variantStore, Apptimize.experimentRunListener, Apptimize.processedListeners, DeviceIdentity.get(this.context, Apptimize.environment), appKey, installId, Apptimize.pendingUserAttributes, Apptimize.deviceAttributes, primaryQueue, secondaryQueue, imageSource, eventDispatcher, this.context.getApplicationContext(), Apptimize.environment, sdkConfigStore, this.options.isExplicitEnablingRequired(), this.options.isThirdPartyEventExportingEnabled());
                // The engine has received the pending attributes, so the static field is cleared.
                Apptimize.pendingUserAttributes = null;
                // The engine is registered on the status before MetadataUpdater.create receives
                // it.
                Apptimize.environment.getStatus().setManager(engine);
                Apptimize.updater = MetadataUpdater.create(networkClient, engine, this.configurableProperties, Apptimize.updateListener, Apptimize.eventTracker, Apptimize.handler, sdkConfigStore, Apptimize.environment, debugModeEnabled);
                DashboardSession serverCommandHandler;
                // In debug mode a dashboard session is opened against connectionUrl, with the
                // device name resolved from options and the install id.
                if (debugModeEnabled) {
                    final String deviceName = DeviceUtils.resolveDeviceName(this.options, installId);
                    Log2.debug(Apptimize.TAG, String.format(strings[5], deviceName));
                    Log2.error(Apptimize.TAG, strings[8] + connectionUrl);
                    FileLogger.init(Apptimize.environment, this.context);
                    final SetupConnectionCallback callback = new SetupConnectionCallback(this);
                    final ConnectionClient connectionClient = new ConnectionClient(connectionUrl, callback, Apptimize.environment);
                    serverCommandHandler = new DashboardSession(appKey, installId, deviceName, connectionClient, engine, Apptimize.updater, Apptimize.environment, Apptimize.store.isOffline());
                    // In a secondary process without multiprocess mode the session is stopped
                    // right after construction.
                    if (DeviceUtils.isSecondaryProcess(this.context) && !this.options.isMultiprocessModeEnabled()) {
                        Log2.info(Apptimize.TAG, strings[7]);
                        serverCommandHandler.stop();
                    }
                    if (ApptimizeShouldLog) {
                        Log2.debug(Apptimize.TAG, strings[1]);
                        serverCommandHandler = null;
                    }
                }
                else {
                    Log2.debug(Apptimize.TAG, strings[1]);
                    serverCommandHandler = null;
                }
                // When debug mode is off, the manager receives a null session handler.
                Apptimize.manager = new ExperimentManager(engine, serverCommandHandler, Apptimize.environment, this.context, appKey, primaryQueue, secondaryQueue, this.options, this.configurableProperties);
                // The activity tracker is wired into the engine, and into the session if one
                // exists, only when a tracker was already set.
                if (Apptimize.activityTracker != null) {
                    if (serverCommandHandler != null) {
                        serverCommandHandler.attachSource(Apptimize.activityTracker);
                    }
                    engine.registerHook(Apptimize.activityTracker);
                }
                Apptimize.viewTracker = new ViewTrackingManager(this.context.getClassLoader(), Apptimize.activityTracker, serverCommandHandler, Apptimize.environment, engine, eventBuffer, imageCache, this.options.isExplicitEnablingRequired());
                if (serverCommandHandler != null) {
                    // The session refresh waits until the manager and view tracker have been
                    // built.
                    serverCommandHandler.refresh();
                }
                session.end();
                // Events queued before setup are flushed only now that Apptimize.manager exists.
                if (Apptimize.eventTracker.hasPending()) {
                    Apptimize.flushPending();
                }
                Apptimize.eventReporter = EventReporter.create(this.context, Apptimize.manager);
                // Third-party events are imported from the event tracker only when the option
                // allows it.
                if (this.options.isThirdPartyEventImportingEnabled()) {
                    Apptimize.eventReporter.importFrom(Apptimize.eventTracker);
                }
                // Releases the ready signal scheduled earlier, now that setup has built everything
                // downstream.
                eventLogger.signalReady();
                // Records the resolved app key as an app-key-scoped attribute under the name in
                // strings[10].
                engine.setAttributeScoped(AttributeScope.APP_KEY, strings[10], appKey);
                Apptimize.configMonitor = new ConfigMonitor(Apptimize.environment, Apptimize.handler);
                // Clearing the marker here, after every object is built and published, is what
                // marks setup as finished; pending state is flushed afterwards.
                Apptimize.stateGuard.clearCache();
                Apptimize.stateGuard.flushPending(Apptimize.environment);
            }
        }
        catch (final ApptimizeException ex) {
            // Only ApptimizeException is caught; other exceptions leave run, and the lock is
            // released either way.
            Log.e(Apptimize.TAG, strings[0], ex);
        }
    }
    
}
