/*
 * Adds the title of a Toolbar to the property registry; it is a CharSequence read and set through
 * getTitle and setTitle, and converted to a JSON string by TextConverter.
 */
package com.apptimize;

import android.widget.Toolbar;

/**
 * Properties of tool bars (the app bar and its menu): the title.
 */
final class MenuModule {
    private MenuModule() {
    }

    static void install(PropertyRegistry registry) {
        registry.register(new ViewProperty<Toolbar, CharSequence, String>("title",
                new SetterBinding<CharSequence, Toolbar>(Toolbar.class, "getTitle", "setTitle", CharSequence.class), new TextConverter()));
    }
}
