/*
 * Holds the current config state under a fixed id, reports a checksum of it and announces each
 * change. Every state that comes in, through the constructor, resetToDefaults or setConfig, is
 * rebuilt by ConfigStateBuilder with configId stamped on, so the stored id never comes from the
 * incoming state. setConfig is also registered as the handler of an EventChannel event. After
 * storing a state it tells the single listener and fires an event carrying the new checksum. The
 * reset, start and stop hooks do nothing for this store.
 */
package com.apptimize;

import org.json.JSONException;

public class SdkConfigStore implements TimedAction {
    private static final String logTag;
    private MetadataUpdater listener;
    private ConfigState config;
    private String configId;
    private EventChannel sync;
    private Environment environment;
    private static final String[] strings;

    public SdkConfigStore(Environment environment, String configId) {
        this.environment = environment;
        this.configId = configId;

        // Starts from the empty state, so getConfig has a state to return before any config
        // arrives.
        ConfigStateBuilder mer = new ConfigStateBuilder(ConfigState.EMPTY);
        mer.setId(this.configId);
        this.config = mer.build();

        try {
            // Registers setConfig, looked up by reflection with one ConfigState parameter, as the
            // channel's handler for one event; renaming setConfig or changing its parameter lands
            // in the catch below.
            this.sync = new EventChannelBuilder(this).on(strings[1], SdkConfigStore.class.getDeclaredMethod("setConfig", new Class[]{ConfigState.class})).build(this.environment.getThreads());
        } catch (NoSuchMethodException e) {
            Log2.fatal(logTag, strings[0], e);
        }

    }

    @Override
    public long getChecksum() {
        try {
            // Turns the state into JSON, then into a map, and checksums the map.
            return CodecUtil.checksumMap(JsonUtils.toMap(this.config.toJson()));
        } catch (JSONException e) {
            this.environment.getErrorReporter().report(ErrorType.CONFIG_CHECKSUM, e);
            // A state that cannot be turned into JSON is reported, and its checksum is 0.
            return 0L;
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    public synchronized void resetToDefaults() {
        ConfigStateBuilder mer = new ConfigStateBuilder(this.config);
        // The id is set after apply, so the stored id is configId whatever the defaults hold.
        mer.apply(ConfigState.DEFAULTS);
        mer.setId(this.configId);
        this.setConfig(mer.build());
    }

    public synchronized void setConfig(ConfigState config) {
        ConfigStateBuilder mer = new ConfigStateBuilder(config);
        mer.setId(this.configId);
        this.config = mer.build();
        // The listener runs before the event fires, and both happen while this object's lock is
        // held.
        if (this.listener != null) {
            this.listener.onConfigChanged();
        }

        // The event carries the new checksum and the state as it was passed in, not the rebuilt
        // copy that has the id set.
        this.sync.fire(strings[3], this.getChecksum(), new Object[]{config});
    }

    public synchronized ConfigState getConfig() {
        return this.config;
    }

    public synchronized void setConfigListener(MetadataUpdater listener) {
        // Replacing an existing listener is logged; only one listener is kept, and passing null
        // clears it.
        if (this.listener != null) {
            Log2.info(logTag, strings[2]);
        }

        this.listener = listener;
    }

    static {
        // Decodes the string table, XOR-ed with a five-value key.
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // The key repeats every five characters by position, so position 7 uses the value
                // of case 2 and position 10 uses the value of case 0.
                switch (pos % 5) {
                    case 0:
                        key = 6;
                        break;
                    case 1:
                        key = 124;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 30;
                        break;
                    default:
                        key = 122;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning returns the pooled instance for equal strings.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        // The log tag is the class's simple name and does not depend on the table.
        logTag = SdkConfigStore.class.getSimpleName();
    }
}
