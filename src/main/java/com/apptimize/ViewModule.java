/*
 * Registers two ViewProperty entries on View: alpha, read and written through getAlpha and
 * setAlpha as a float, and visibility, through getVisibility and setVisibility as an int, each
 * with a converter from JSON numbers.
 */
package com.apptimize;

import android.view.View;

/**
 * Properties of every view: alpha and visibility.
 */
final class ViewModule {
    private ViewModule() {
    }

    static void install(PropertyRegistry registry) {
        registry.register(new ViewProperty<View, Float, Number>("alpha",
                new SetterBinding<Float, View>(View.class, "getAlpha", "setAlpha", float.class), new FloatConverter()));
        registry.register(new ViewProperty<View, Integer, Number>("visibility",
                new SetterBinding<Integer, View>(View.class, "getVisibility", "setVisibility", int.class), new IntConverter()));
    }
}
