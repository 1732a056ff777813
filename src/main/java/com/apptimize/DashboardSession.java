/*
 * Runs the link between the app and the dashboard over a ConnectionClient. It connects only while
 * the session is not stopped, not offline and in the foreground. It dispatches each incoming
 * message by type to the experiment engine, the metadata updater or a command delegate, and it
 * builds the outgoing messages. Messages sent through dispatchMessage wait in a ten-slot ring
 * buffer until a start message arrives, then go out in order. The flags are guarded by the
 * instance lock, and message keys and type names come from a string table filled once at class
 * load.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardSession {
    private final ExperimentEngine engine;
    final String appKey;
    final String userId;
    final String deviceId;
    /**
     * Capacity ten; holds messages dispatched before the session has started, until flushQueue
     * drains them.
     */
    private final RingBuffer<JSONObject> pendingQueue = new RingBuffer<JSONObject>(10);
    final ConnectionClient uploader;
    private final MetadataUpdater metadataUpdater;
    private boolean started = false;
    /**
     * Starts true, so no connection opens until setInBackground(false) is called.
     */
    private boolean inBackground = true;
    private boolean offline;
    /**
     * Set only in stop() and never reset, so a stopped session never reconnects.
     */
    private boolean stopped = false;
    Environment environment;
    /**
     * Null until setDelegate is called; while it is null, delegate-bound messages are only logged.
     */
    CommandDelegate commandDelegate;
    static final String TAG = DashboardSession.class.getSimpleName();

    public DashboardSession(String appKey, String userId, String deviceId, ConnectionClient uploader, ExperimentEngine engine,
                       MetadataUpdater metadataUpdater, Environment environment, boolean offline) {
        this.appKey = appKey;
        this.userId = userId;
        this.deviceId = deviceId;
        this.uploader = uploader;
        this.engine = engine;
        this.metadataUpdater = metadataUpdater;
        this.environment = environment;
        this.offline = offline;
        // Registers a ForwardingListener built with this session on the engine; this happens in
        // the constructor, before any message can be processed.
        engine.addEventListener(new ForwardingListener(this, null));

        // Each session built while Log2.counter is nonzero increments the shared static debugDepth
        // once.
        if (Log2.counter != 0) {
            debugDepth++;
        }
    }

    public synchronized void refresh() {
        // trickle is true only when the session may connect, that is, not stopped, not offline and
        // not in the background; the uploader gets a new SyncCallback on every call.
        boolean trickle = false;
        if (!stopped && !offline && !inBackground) {
            trickle = true;
        }
        uploader.setListener(new SyncCallback(this, null), trickle);
    }

    synchronized void setStarted(boolean started) {
        this.started = started;
    }

    private synchronized boolean isStarted() {
        return started;
    }

    public void attachSource(Observable source) {
        source.addListener(new ListenerCallback(this, null));
    }

    public void setDelegate(CommandDelegate commandDelegate) {
        this.commandDelegate = commandDelegate;
    }

    synchronized void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
        // Going to the background shuts the uploader down; coming to the foreground reconnects
        // only if the other flags allow it. Unlike setOffline, there is no early return for an
        // unchanged value, so each call acts.
        if (inBackground) {
            disconnect();
        } else {
            connectIfAllowed();
        }
    }

    public synchronized void setOffline(boolean offline) {
        // Repeating the current value returns early, so shutdown or open is not called twice for
        // the same state.
        if (this.offline == offline) {
            return;
        }
        this.offline = offline;
        if (offline) {
            disconnect();
        } else {
            connectIfAllowed();
        }
    }

    public synchronized void stop() {
        // The flag is set before disconnecting, so any later connectIfAllowed returns without
        // opening.
        stopped = true;
        disconnect();
    }

    /**
     * Called only from synchronized methods, so it always runs under the session lock.
     */
    private void disconnect() {
        uploader.shutdown();
    }

    private synchronized void connectIfAllowed() {
        // All three conditions must be clear; for example, a session that is in the foreground and
        // online but stopped still returns without opening.
        if (stopped || offline || inBackground) {
            return;
        }

        uploader.open();
    }

    /**
     * Reads the message type and runs exactly one branch. The environment argument, not the field
     * of the same name, is what the metadata-response parser receives. A type matching no table
     * entry is logged and closes the uploader.
     */
    public void processMessage(JSONObject message, Environment environment) {
        String type = message.optString(encodedStrings[13]);
        if (type == null) {
            Log2.warn(TAG, encodedStrings[3]);
            uploader.close();
        } else if (type.equals(encodedStrings[14])) {
            // Reverts the engine to its committed state first, then asks the delegate, if one is
            // set, to refresh.
            engine.revertToCommitted();
            if (commandDelegate != null) {
                commandDelegate.refresh();
            }
        } else if (type.equals(encodedStrings[30])) {
            logServerMessage(message);
        } else if (type.equals(encodedStrings[21])) {
            // rejectMessage always throws UnsupportedOperationException, so this branch ends
            // processMessage with an exception to its caller.
            rejectMessage(message);
        } else if (type.equals(encodedStrings[24])) {
            resetState();
        } else if (type.equals(encodedStrings[25])) {
            // This type is accepted and deliberately ignored.
            return;
        } else if (type.equals(encodedStrings[23])) {
            metadataUpdater.runNow();
        } else if (type.equals(encodedStrings[28])) {
            // Delegate-bound types share one pattern: without a delegate, the message is only
            // logged at debug level and dropped.
            if (commandDelegate == null) {
                Log2.debug(TAG, encodedStrings[9]);
            } else {
                commandDelegate.onCommand(message);
            }
        } else if (type.equals(encodedStrings[19])) {
            if (commandDelegate == null) {
                Log2.debug(TAG, encodedStrings[1]);
            } else {
                commandDelegate.onRequest(message);
            }
        } else if (type.equals(encodedStrings[31])) {
            if (commandDelegate == null) {
                Log2.debug(TAG, encodedStrings[26]);
            } else {
                commandDelegate.onQuery(message);
            }
        } else if (type.equals(encodedStrings[4])) {
            if (commandDelegate == null) {
                Log2.debug(TAG, encodedStrings[15]);
            } else {
                commandDelegate.onAction(message);
            }
        } else if (type.equals(encodedStrings[11])) {
            if (commandDelegate == null) {
                Log2.debug(TAG, encodedStrings[29]);
            } else {
                // This type both hands the message on and triggers a delegate refresh, in that
                // order.
                commandDelegate.onUpdate(message);
                commandDelegate.refresh();
            }
        } else if (type.equals(encodedStrings[8])) {
            // started is set before the flush, so messages dispatched during or after it go
            // straight out instead of back into the buffer.
            setStarted(true);
            Lifecycle.notifyStarted();
            flushQueue();
        } else if (type.equals(encodedStrings[22])) {
            if (commandDelegate == null) {
                Log2.debug(TAG, encodedStrings[0]);
            } else {
                commandDelegate.onEvent(message);
            }
        } else if (type.equals(encodedStrings[20])) {
            try {
                // Parses the nested response object and commits it to the engine. It then reports
                // the response's experiments with a ClientInfo snapshot taken from the engine
                // after the commit, using the checksum from Defaults.
                ServerResponse response = ServerResponse.fromJson(message
                        .getJSONObject(encodedStrings[5]), environment);
                engine.commitMetadata(response);
                sendExperiments(response.getExperiments(), new ClientInfo(engine.getConfig(),
                        engine.getAttributes(), engine.getPersistentAttributes(), engine.getFeatureFlags(),
                        engine.getHistory(), engine.getEnrollmentGroups(), Defaults.checksum, -1));
            } catch (MalformedDataException e) {
                // A failure in parsing or committing is logged and the rest of the message is
                // dropped.
                Log2.error(TAG, encodedStrings[27], e);
            } catch (JSONException e) {
                Log2.error(TAG, encodedStrings[32], e);
            }
        } else if (type.equals(encodedStrings[18])) {
            sendAttributeKeys();
        } else if (type.equals(encodedStrings[10])) {
            // status 8 stops the connection for good
            if (message.optInt(encodedStrings[7]) == 8) {
                stop();
                // The log names the uploader's URL only when it differs from a fixed table entry;
                // otherwise an empty string is inserted.
                String url = encodedStrings[6].equals(uploader.getUrl()) ? ""
                        : encodedStrings[33] + uploader.getUrl();
                Log2.info(TAG, encodedStrings[12] + url + encodedStrings[16]);
            } else {
                // Any other status logs the message and closes the uploader without setting
                // stopped, so connectIfAllowed can still open it later.
                Log2.verbose(TAG, encodedStrings[2] + message);
                uploader.close();
            }
        } else {
            Log2.verbose(TAG, encodedStrings[17] + message);
            uploader.close();
        }
    }

    /**
     * Reflects only the uploader's connection, not whether the start message has arrived.
     */
    public boolean isReady() {
        return uploader.isConnected();
    }

    /**
     * Wraps the message in an envelope, a type entry plus the message under a second key, and
     * sends it at once, even before start.
     */
    public void sendMessage(JSONObject message) {
        JSONObject enveloped = new JSONObject();
        try {
            enveloped.put(encodedStrings[67], encodedStrings[65]);
            enveloped.put(encodedStrings[66], message);
            uploader.send(enveloped);
        } catch (JSONException e) {
            Log2.warn(TAG, encodedStrings[64], e);
        }
    }

    /**
     * Before start, messages wait in the ring buffer; once started, they are enveloped and sent
     * directly.
     */
    public void dispatchMessage(JSONObject message) {
        if (isStarted()) {
            sendMessage(message);
        } else {
            pendingQueue.add(message);
        }
    }

    private void flushQueue() {
        JSONObject rawPending;
        // Drains the buffer and sends each entry in drain order; the send sits in the for-update
        // clause, so it runs after each element is fetched.
        for (Iterator iterator = pendingQueue.drain().iterator(); iterator.hasNext(); sendMessage(rawPending)) {
            rawPending = (JSONObject) iterator.next();
        }
    }

    public void logServerMessage(JSONObject message) {
        try {
            // A message without the text key is logged as a warning instead of throwing.
            String logMessage = message.getString(encodedStrings[50]);
            Log2.info(TAG, encodedStrings[48] + logMessage);
        } catch (JSONException e) {
            Log2.warn(TAG, encodedStrings[49], e);
        }
    }

    private void rejectMessage(JSONObject message) {
        throw new UnsupportedOperationException(encodedStrings[68]);
    }

    private void resetState() {
        engine.revertToCommitted();
    }

    public void sendEvent(String name, EventType eventType, Map<String, Object> properties) {
        try {
            // Sent right away through sendMessage and never buffered, unlike notifications and
            // heartbeats; properties are copied into a JSONObject.
            JSONObject message = new JSONObject();
            message.put(encodedStrings[41], encodedStrings[38]);
            message.put(encodedStrings[43], name);
            message.put(encodedStrings[39], eventType.getKey());
            message.put(encodedStrings[40], new JSONObject(properties));
            sendMessage(message);
        } catch (JSONException e) {
            Log2.warn(TAG, encodedStrings[42]);
        }
    }

    public void sendNotification(String name) {
        try {
            JSONObject message = new JSONObject();
            message.put(encodedStrings[60], encodedStrings[61]);
            message.put(encodedStrings[63], name);
            // Goes through dispatchMessage, so before start it waits in the buffer.
            dispatchMessage(message);
        } catch (JSONException e) {
            Log2.warn(TAG, encodedStrings[62]);
        }
    }

    public void sendHeartbeat(long timestamp) {
        try {
            JSONObject message = new JSONObject();
            message.put(encodedStrings[56], encodedStrings[59]);
            message.put(encodedStrings[58], timestamp);
            dispatchMessage(message);
            // The stack is written to the file logger only after a successful dispatch; a JSON
            // failure skips it.
            FileLogger.logStack(encodedStrings[57]);
        } catch (JSONException e) {
            Log2.warn(TAG, encodedStrings[55]);
        }
    }

    public void sendExperiments(List<? extends JsonSource> experiments, ClientInfo clientInfo) {
        try {
            JSONObject message = new JSONObject();
            message.put(encodedStrings[35], encodedStrings[37]);
            JSONArray experimentUsers = new JSONArray();
            for (JsonSource experiment : experiments) {
                Long id = experiment.getId();
                // Only experiments with a non-null id are included, each wrapped with the shared
                // ClientInfo; for example, ids 5, null and 7 give a two-element array.
                if (id != null) {
                    experimentUsers.put(new AssignmentJson(this, id, experiment, clientInfo));
                }
            }
            message.put(encodedStrings[34], experimentUsers);
            sendMessage(message);
        } catch (JSONException e) {
            Log2.warn(TAG, encodedStrings[36]);
        }
    }

    public void sendAttributeKeys() {
        try {
            JSONObject message = new JSONObject();
            message.put(encodedStrings[45], encodedStrings[46]);
            JSONArray keys = new JSONArray();
            // Sends only attribute names, not values.
            for (String key : engine.getAttributes().keySet()) {
                keys.put(key);
            }
            message.put(encodedStrings[44], keys);
            // Sent directly through the uploader, without the envelope that sendMessage adds and
            // without waiting for start.
            uploader.send(message);
        } catch (JSONException e) {
            Log2.warn(TAG, encodedStrings[47]);
        }
    }

    public void sendVariables() {
        Iterator iterator;
        try {
            JSONObject message = new JSONObject();
            message.put(encodedStrings[51], encodedStrings[53]);
            JSONArray variableUsers = new JSONArray();
            // Walks every name's list in the variable registry and emits one entry per variable,
            // with its type and default value; like sendAttributeKeys, it bypasses the envelope.
            iterator = VariableRegistry.getVariablesByName().values().iterator();
            while (iterator.hasNext()) {
                List variables = (List) iterator.next();
                Iterator variableIterator = variables.iterator();
                while (variableIterator.hasNext()) {
                    ApptimizeVar v = (ApptimizeVar) variableIterator.next();
                    String type = ApptimizeVars.getType(v);
                    Object value = ApptimizeVars.getDefaultValue(v);
                    variableUsers.put(new VariableJson(this, v, type, value));
                }
            }
            message.put(encodedStrings[54], variableUsers);
            uploader.send(message);
        } catch (JSONException e) {
            Log2.warn(TAG, encodedStrings[52]);
        }
    }

    public static int debugDepth = 0;
    private static final String[] encodedStrings;

    static {
        // Each entry is run through decode once at class load; the branches above index the
        // resulting array by position.
        String[] encrypted = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encrypted.length];
        for (int index = 0; index < encrypted.length; index++) {
            decoded[index] = decode(encrypted[index]);
        }
        encodedStrings = decoded;
    }

    // XORs each character with a rolling five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            // The key depends on the position modulo 5, so it repeats every five characters;
            // positions 0 and 5 use the same key.
            switch (position % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        // Interning makes equal decoded strings share a single instance.
        return new String(chars).intern();
    }
}
