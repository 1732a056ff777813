/*
 * Runs the registered engine's uploadExperimentData on a single background thread, either at once
 * or once per delay window. dispatch and scheduleDispatch queue uploadTask on that thread, while
 * upload builds one JSON body from the given state and posts it to each target. register must come
 * before the first upload runs, because uploadTask calls the registered engine.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the results of the registered ExperimentEngine: at once, or batched a short while after a change.
 */
public class EventDispatcher {
    /**
     * Ten seconds pass between the first scheduleDispatch call and the batched upload.
     */
    static final long DISPATCH_DELAY_MS = 10000L;
    private static final String TAG = EventDispatcher.class.getSimpleName();
    private final String appKey;
    private final String installId;
    private final NetworkClient networkClient;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> scheduled;
    private ExperimentEngine engine;
    private final Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            synchronized (EventDispatcher.this) {
                // Cleared before uploading, so a change that arrives during the upload schedules a
                // new one instead of being folded into the running one.
                scheduled = null;
            }
            engine.uploadExperimentData();
        }
    };

    public EventDispatcher(String appKey, String installId, NetworkClient networkClient, SdkConfigStore configStore, Properties properties, Environment environment) {
        this.appKey = appKey;
        this.installId = installId;
        this.networkClient = networkClient;
    }

    public synchronized void register(ExperimentEngine engine) {
        this.engine = engine;
    }

    public synchronized void dispatch() {
        if (!this.executor.isShutdown()) {
            this.executor.execute(this.uploadTask);
        }
    }

    public synchronized void scheduleDispatch() {
        // Only one delayed upload is pending at a time: calls at 0 s and at 3 s both lead to a
        // single upload at 10 s. After shutdown, both methods do nothing.
        if (this.scheduled == null && !this.executor.isShutdown()) {
            this.scheduled = this.executor.schedule(this.uploadTask, DISPATCH_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** Posts the results to each target; returns the connection of the last post that succeeded, else null. */
    public HttpURLConnection upload(List<String> targets, ExperimentState state, StateChange change, Map<String, Object> allAttributes, Map<String, Object> currentAttributes, long uploadedVersion, List<JSONObject> events, Snapshot snapshot) {
        String body;
        try {
            JSONObject json = new JSONObject();
            json.put("appKey", this.appKey);
            json.put("installId", this.installId);
            json.put("stateId", state.getId());
            json.put("metadataVersion", state.getGroup().getVersion());
            json.put("results", change.toJson());
            json.put("revision", change.getRevision());
            json.put("uploadedRevision", uploadedVersion);
            json.put("attributes", new JSONObject(allAttributes));
            json.put("currentAttributes", new JSONObject(currentAttributes));
            json.put("events", new JSONArray(events));
            // With no snapshot, the body has no enrolledIds key.
            if (snapshot != null) {
                json.put("enrolledIds", new JSONArray(snapshot.getIds()));
            }
            body = json.toString();
        } catch (JSONException e) {
            Log2.error(TAG, "Could not build the results upload", e);
            return null;
        }
        HttpURLConnection connection = null;
        // Every target gets the same body; with targets A and B, where A's post returns a
        // connection and B's returns null, A's connection is returned.
        for (String target : targets) {
            HttpURLConnection posted = this.networkClient.fetchConnection(target, body);
            if (posted != null) {
                connection = posted;
            }
        }
        return connection;
    }

    public synchronized void shutdown() {
        // Tries to interrupt a running upload and drops the queued ones; later dispatch calls are
        // ignored.
        this.executor.shutdownNow();
    }
}
