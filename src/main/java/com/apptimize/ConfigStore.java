/*
 * Holds the metadata URL the network client targets: a custom config's "metadataUrl" value, or an
 * empty string.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The server endpoints of the {@link NetworkClient}: the built-in ones, or those of a custom config, whose
 * "metadataUrl" can point the client at any server (this machine, in tests).
 */
class ConfigStore {
    private final String metadataUrl;

    /** The built-in endpoints; their URLs are hidden strings, so they are empty. */
    ConfigStore() {
        this.metadataUrl = "";
    }

    ConfigStore(JSONObject custom) {
        // A null config, or one without the key, gives the same empty URL as the no-argument
        // constructor.
        this.metadataUrl = custom == null ? "" : custom.optString("metadataUrl", "");
    }

    String getMetadataUrl() {
        return metadataUrl;
    }
}
