package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Hears how a request of the {@link NetworkClient} ended.
 *
 * @param <T> what the reply is read into
 */
interface ResponseHandler<T> {
    /** HTTP 200: the reply read, and the connection for its headers. */
    void onSuccess(T result, HttpURLConnection connection);

    /** HTTP 304: nothing changed. */
    void onNotModified();

    /** Any other reply, or the request could not be made. */
    void onFailure();

    /** The library is offline: nothing was sent. */
    void onCancelled();
}
