/*
 * Fetches a JSON object with a GET and keeps only the names of its top-level keys.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * GETs a JSON object and reads the set of its keys.
 */
class KeySetRequest extends ApiRequest<Set<String>> {
    private final NetworkClient client;

    KeySetRequest(NetworkClient client, String url) {
        super("keySet", url, null, null);
        this.client = client;
    }

    @Override
    Set<String> parse(InputStream inputStream) throws IOException {
        JSONObject json = client.parseResponse(inputStream);
        // A null parse result gives null rather than an empty set, so callers can tell a failed
        // body from an object with no keys.
        if (json == null) {
            return null;
        }
        // A HashSet keeps no order, so callers cannot rely on the server's key order.
        Set<String> keys = new HashSet<String>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }
}
