/*
 * Upload request labelled "upload" whose reply body is never read: parse ignores the stream and
 * returns null.
 */
package com.apptimize;

import java.io.InputStream;

/**
 * POSTs a body (the results upload); the caller wants the connection, not the reply's body.
 */
class ConnectionRequest extends ApiRequest<Void> {
    ConnectionRequest(NetworkClient client, String url, String body) {
        super("upload", url, null, body);
    }

    @Override
    Void parse(InputStream inputStream) {
        return null;
    }
}
