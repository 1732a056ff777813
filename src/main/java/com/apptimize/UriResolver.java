/*
 * Parses a string into a URI, records it, and looks up the Drawable in the image cache's map; the
 * record can be copied out or cleared. All three methods lock the resolver, so recording and
 * reading never interleave.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns image URIs into the cached Drawables and records every URI it was asked for.
 */
class UriResolver {
    final ImageCache imageCache;
    private final List<URI> uris = new ArrayList<URI>();

    UriResolver(ImageCache imageCache, AccessMarker marker) {
        this.imageCache = imageCache;
    }

    synchronized void reset() {
        uris.clear();
    }

    synchronized List<URI> getUris() {
        // A copy, so callers can iterate over it while resolve keeps adding.
        return new ArrayList<URI>(uris);
    }

    synchronized Drawable resolve(String value) {
        URI uri;
        try {
            uri = new URI(value);
        } catch (URISyntaxException e) {
            // A malformed string becomes a PropertyException that keeps the cause, and it is not
            // recorded.
            throw new PropertyException(value, e);
        }
        // The URI is recorded before the lookup, so it is listed even when the cache has no
        // Drawable for it yet; repeats are kept, since this is a list.
        uris.add(uri);
        return imageCache.drawables.get(uri);
    }
}
