/*
 * Carries the fixed parts of one request, each set once in the constructor. Subclasses supply
 * parse, which turns the body stream of a successful reply into the result type.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request of the {@link NetworkClient}: a GET, or a POST of a gzipped body when {@link #body} is set.
 *
 * @param <T> what the reply is read into
 */
abstract class ApiRequest<T> {
    /** Names the request in the log. */
    final String name;
    final String url;
    /** Sent in a header when set. */
    final String token;
    final String body;

    ApiRequest(String name, String url, String token, String body) {
        this.name = name;
        this.url = url;
        this.token = token;
        this.body = body;
    }

    /** Reads a successful reply. */
    abstract T parse(InputStream inputStream) throws IOException;
}
