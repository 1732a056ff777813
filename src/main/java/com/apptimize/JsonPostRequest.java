/*
 * Sends a JSON body with a POST and parses the reply into a JSON object through the network
 * client; no token is passed.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * POSTs a JSON body and reads a JSON object back.
 */
class JsonPostRequest extends ApiRequest<JSONObject> {
    private final NetworkClient client;

    JsonPostRequest(NetworkClient client, String url, String body) {
        super("postJson", url, null, body);
        this.client = client;
    }

    @Override
    JSONObject parse(InputStream inputStream) throws IOException {
        return client.parseResponse(inputStream);
    }
}
