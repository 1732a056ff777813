/*
 * Polls the metadata URL and feeds each new copy to the engine. pollTask runs on the handler only
 * to time the poll, and fetch itself runs on ThreadPools.executor. Each fetch sends the last
 * stored ETag and reschedules itself, while runNow, onConfigChanged and stop change that timer.
 * The callback returns through processResponse, which stores the new ETag, applies the server
 * config and submits the parsed response. The etag and stopped fields are guarded by this object's
 * monitor.
 */
package com.apptimize;

import android.os.Handler;

import java.net.HttpURLConnection;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The metadata updater: fetches the experiment metadata now and then and hands each new copy to the manager.
 */
public class MetadataUpdater {
    private static final String TAG = MetadataUpdater.class.getSimpleName();
    /**
     * The intervals are in milliseconds: 600000 is 10 minutes and 60000 is 1 minute; each is used
     * only when the properties give no interval.
     */
    private static final long POLL_INTERVAL = 10 * 60 * 1000L;
    private static final long DEVELOPER_POLL_INTERVAL = 60 * 1000L;

    private final NetworkClient networkClient;
    private final ExperimentEngine engine;
    private final Properties properties;
    private final Runnable updateListener;
    private final Handler handler;
    private final Environment environment;
    private final boolean developerMode;
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // The handler only times the poll; the network work is moved to the executor so it
            // does not block the handler's thread.
            ThreadPools.executor.execute(new Runnable() {
                @Override
                public void run() {
                    fetch();
                }
            });
        }
    };
    /**
     * This is the ETag of the last parsed response, sent with the next fetch; it stays null until
     * one response succeeds.
     */
    private String etag;
    /**
     * Once true, schedule ignores every call, which ends the cycle in which each fetch reschedules
     * itself.
     */
    private boolean stopped;

    MetadataUpdater(NetworkClient networkClient, ExperimentEngine engine, Properties properties, Runnable updateListener, Handler handler, Environment environment, boolean developerMode) {
        this.networkClient = networkClient;
        this.engine = engine;
        this.properties = properties;
        this.updateListener = updateListener;
        this.handler = handler;
        this.environment = environment;
        this.developerMode = developerMode;
    }

    static MetadataUpdater create(NetworkClient networkClient, ExperimentEngine engine, Properties properties, Runnable updateListener, EventReporter eventTracker, Handler handler, SdkConfigStore configStore, Environment environment, boolean developerMode) {
        MetadataUpdater updater = new MetadataUpdater(networkClient, engine, properties, updateListener, handler, environment, developerMode);
        // The updater registers as the config listener before its first poll, so a config change
        // that arrives early still reschedules it.
        configStore.setConfigListener(updater);
        updater.schedule(0);
        return updater;
    }

    /** Fetches the metadata at once (a dashboard command). */
    public void runNow() {
        // Since schedule removes the pending poll first, this replaces the next timed poll rather
        // than adding a second one.
        schedule(0);
    }

    /** The server config changed: poll again on the new terms. */
    public void onConfigChanged() {
        // This restarts the timer with the interval now read from the properties.
        schedule(pollInterval());
    }

    synchronized void stop() {
        this.stopped = true;
        // A fetch already running still finishes, but its call to schedule no longer posts
        // anything.
        this.handler.removeCallbacks(this.pollTask);
    }

    private synchronized void schedule(long delay) {
        if (this.stopped) {
            return;
        }
        // At most one pollTask is ever pending; for example, with a poll due in 9 minutes, runNow
        // removes it and posts one at delay 0.
        this.handler.removeCallbacks(this.pollTask);
        this.handler.postDelayed(this.pollTask, delay);
    }

    private long pollInterval() {
        // Developer mode reads the refresh interval and normal mode reads the poll interval, so
        // the two modes can be tuned separately.
        Long interval = this.developerMode ? ExperimentManager.getRefreshInterval(this.properties) : ExperimentManager.getPollInterval(this.properties);
        if (interval != null) {
            return interval;
        }
        return this.developerMode ? DEVELOPER_POLL_INTERVAL : POLL_INTERVAL;
    }

    void fetch() {
        String url = ExperimentManager.getMetadataUrl(this.properties);
        if (url == null) {
            // The settings URL is used only when the properties give none.
            url = this.networkClient.settings.getMetadataUrl();
        }
        String etag;
        synchronized (this) {
            etag = this.etag;
        }
        // A new flag and the hash of this fetch's URL go with each request, so the response is
        // tied to the URL that produced it.
        this.networkClient.getJson(url, etag, new MetadataFetchCallback(this, new AtomicBoolean(false), String.valueOf(url.hashCode())));
        // The next poll is timed from when getJson returns, whatever the outcome of this fetch.
        schedule(pollInterval());
    }

    void processResponse(JSONObject json, HttpURLConnection conn, String urlsHash) {
        // A null body counts as a failure, and the stored ETag is left unchanged.
        if (json == null) {
            handleFailure();
            return;
        }
        ServerResponse response;
        try {
            response = ServerResponse.fromJson(json, this.environment);
        } catch (JSONException e) {
            Log2.warn(TAG, "metadata could not be read", e);
            handleFailure();
            return;
        }
        // The ETag is stored only after parsing succeeds; a null header clears it, so the next
        // fetch is unconditional.
        String id = conn.getHeaderField("ETag");
        synchronized (this) {
            this.etag = id;
        }
        Log2.debug(TAG, "new metadata " + id);
        // The server config is applied before the engine gets the response, so the engine sees the
        // new config settings.
        Apptimize.stateGuard.applyServerConfig(json);
        this.engine.submitMetadata(response, id, urlsHash);
        if (this.updateListener != null) {
            this.updateListener.run();
        }
    }

    /**
     * A failure is only logged; the next try is the regular poll that fetch already scheduled.
     */
    void handleFailure() {
        Log2.info(TAG, "metadata fetch failed");
    }

    void handleNotModified() {
        Log2.debug(TAG, "metadata not modified");
    }

    void handleCancel() {
        Log2.debug(TAG, "offline: metadata fetch skipped");
    }
}
