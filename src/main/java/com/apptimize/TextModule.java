/*
 * Registers the text and textColor properties of TextView, each built from a reflective binding
 * and a converter.
 */
package com.apptimize;

import android.widget.TextView;

/**
 * Properties of text views: the text and its colour.
 */
final class TextModule {
    private TextModule() {
    }

    static void install(PropertyRegistry registry) {
        registry.register(new ViewProperty<TextView, CharSequence, String>("text",
                new SetterBinding<CharSequence, TextView>(TextView.class, "getText", "setText", CharSequence.class), new TextConverter()));
        // int.class makes the binding find setTextColor(int), and the Integer value is unboxed on
        // invoke. getCurrentTextColor returns an int, which comes back boxed.
        registry.register(new ViewProperty<TextView, Integer, Number>("textColor",
                new SetterBinding<Integer, TextView>(TextView.class, "getCurrentTextColor", "setTextColor", int.class), new IntConverter()));
    }
}
