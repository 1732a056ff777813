/*
 * Routes the outcome of one metadata fetch back to the updater. Success, not-modified and
 * cancelled all set the shared flag to true before delegating, while a failure leaves it as it is.
 * On success the updater gets the parsed object, the connection and the hash of the URL the fetch
 * used.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class MetadataFetchCallback implements ResponseHandler<JSONObject> {
    /**
     * The flag is set by every outcome except failure.
     */
    final AtomicBoolean success;
    final String urlsHash;
    final MetadataUpdater manager;

    MetadataFetchCallback(MetadataUpdater manager, AtomicBoolean success, String urlsHash) {
        this.manager = manager;
        this.success = success;
        this.urlsHash = urlsHash;
    }

    @Override
    public void onSuccess(JSONObject json, HttpURLConnection conn) {
        this.success.set(true);
        // The connection is passed on so the updater can read the response headers, including the
        // ETag.
        this.manager.processResponse(json, conn, this.urlsHash);
    }

    @Override
    public void onFailure() {
        this.manager.handleFailure();
    }

    @Override
    public void onNotModified() {
        this.success.set(true);
        this.manager.handleNotModified();
    }

    @Override
    public void onCancelled() {
        this.success.set(true);
        this.manager.handleCancel();
    }
}
