/*
 * Registers imageAlpha on ImageView: it reads with getImageAlpha and writes with setImageAlpha,
 * passing an int after IntConverter turns the incoming number into an Integer.
 */
package com.apptimize;

import android.widget.ImageView;

/**
 * Properties of image views: the alpha of the image.
 */
final class ImageViewModule {
    private ImageViewModule() {
    }

    static void install(PropertyRegistry registry) {
        registry.register(new ViewProperty<ImageView, Integer, Number>("imageAlpha",
                new SetterBinding<Integer, ImageView>(ImageView.class, "getImageAlpha", "setImageAlpha", int.class), new IntConverter()));
    }
}
