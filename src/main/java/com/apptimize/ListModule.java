/*
 * Adds the divider height of a ListView to the property registry, read and set through its getter
 * and setter with an int parameter.
 */
package com.apptimize;

import android.widget.ListView;

/**
 * Properties of list views: the height of the divider.
 */
final class ListModule {
    private ListModule() {
    }

    static void install(PropertyRegistry registry) {
        registry.register(new ViewProperty<ListView, Integer, Number>("dividerHeight",
                new SetterBinding<Integer, ListView>(ListView.class, "getDividerHeight", "setDividerHeight", int.class), new IntConverter()));
    }
}
