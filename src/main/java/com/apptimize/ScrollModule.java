/*
 * Registers the "fillViewport" property on ScrollView. The setter takes a primitive boolean, while
 * the value travels as a Boolean that SameTypeConverter passes through unchanged.
 */
package com.apptimize;

import android.widget.ScrollView;

/**
 * Properties of scroll views: whether the content fills the viewport.
 */
final class ScrollModule {
    private ScrollModule() {
    }

    static void install(PropertyRegistry registry) {
        registry.register(new ViewProperty<ScrollView, Boolean, Boolean>("fillViewport",
                new SetterBinding<Boolean, ScrollView>(ScrollView.class, "isFillViewport", "setFillViewport", boolean.class),
                new SameTypeConverter<Boolean>(Boolean.class)));
    }
}
