/*
 * Lookup from a Drawable to the URI of the image that produced it.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Tells which image URI a Drawable was made from.
 */
interface CacheObserver {
    URI getUri(Drawable drawable);
}
