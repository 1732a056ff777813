/*
 * Registers one property, image, on ImageView. It reads with getDrawable, writes with
 * setImageDrawable, and converts incoming values to a Drawable through a URI resolver backed by
 * the image cache.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Properties of image views set from images that the image cache downloads: the image, named by its URI.
 */
final class ImageModule {
    static final String IMAGE = "image";

    private ImageModule() {
    }

    @SuppressWarnings("unchecked")
    static void install(PropertyRegistry registry, ImageCache imageCache) {
        registry.register(new ViewProperty<ImageView, Drawable, Object>(IMAGE,
                new SetterBinding<Drawable, ImageView>(ImageView.class, "getDrawable", "setImageDrawable", Drawable.class),
                (Converter<Object, Drawable>) ConverterFactory.forResolver(new UriResolver(imageCache, null))));
    }
}
