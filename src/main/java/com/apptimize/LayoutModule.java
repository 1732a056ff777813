/*
 * Adds the minimum width and minimum height of every View to the property registry, each read and
 * set through the View getter and setter with an int parameter.
 */
package com.apptimize;

import android.view.View;

/**
 * Size properties of every view: its minimum width and height.
 */
final class LayoutModule {
    private LayoutModule() {
    }

    static void install(PropertyRegistry registry) {
        // The SetterBinding finds the getter and setter by name, with int.class as the setter's
        // parameter type, and IntConverter maps the JSON number to that int.
        registry.register(new ViewProperty<View, Integer, Number>("minimumWidth",
                new SetterBinding<Integer, View>(View.class, "getMinimumWidth", "setMinimumWidth", int.class), new IntConverter()));
        registry.register(new ViewProperty<View, Integer, Number>("minimumHeight",
                new SetterBinding<Integer, View>(View.class, "getMinimumHeight", "setMinimumHeight", int.class), new IntConverter()));
    }
}
