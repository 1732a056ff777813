/*
 * One method builds a Transport from a URI, the callback it reports to, and a raw list of headers.
 */
package com.apptimize;

import java.net.URI;
import java.util.List;

/**
 * Makes the transport of a ConnectionClient.
 */
interface TransportFactory {
    Transport create(URI uri, TransportCallback callback, List headers);
}
