/*
 * Builds the converter that moves image values between their JSON form and Drawables. It uses the
 * UriResolver to load a Drawable from a URI string, and the resolver's image cache to find a
 * Drawable's source URI.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Converters between image URIs and Drawables.
 */
final class ConverterFactory {
    private ConverterFactory() {
    }

    // A URI string gives the cached Drawable; a Drawable gives its URI when the cache made it, else itself.
    static Converter<?, ?> forResolver(final UriResolver resolver) {
        return new Converter<Object, Drawable>() {
            @Override
            public Class<Object> getJsonType() {
                return Object.class;
            }

            @Override
            public Drawable toViewValue(Object value) {
                // Null, and values that are already Drawables, pass through unchanged; anything
                // else is turned into a string and handed to the resolver.
                if (value == null || value instanceof Drawable) {
                    return (Drawable) value;
                }
                return resolver.resolve(value.toString());
            }

            @Override
            public Object toJsonValue(Drawable value) {
                // A new cache observer is created on every call; a null Drawable skips the lookup
                // and yields null.
                URI uri = value != null ? resolver.imageCache.createObserver().getUri(value) : null;
                return uri != null ? uri.toString() : value;
            }

            @Override
            public Class<Drawable> getViewValueType() {
                return Drawable.class;
            }
        };
    }
}
