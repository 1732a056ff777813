/*
 * Fetches a JSON object with a GET, passing an optional token to ApiRequest, and leaves parsing of
 * the body to the network client.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * GETs a JSON object (the metadata); the token, when set, goes in a header.
 */
class JsonGetRequest extends ApiRequest<JSONObject> {
    private final NetworkClient client;

    JsonGetRequest(NetworkClient client, String url, String token) {
        // Passes the request name, the URL and the token, with no body, as a GET needs none.
        super("getJson", url, token, null);
        this.client = client;
    }

    @Override
    JSONObject parse(InputStream inputStream) throws IOException {
        return client.parseResponse(inputStream);
    }
}
