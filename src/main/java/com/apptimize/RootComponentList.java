package com.apptimize;

import java.util.ArrayList;

/**
 * A list that holds the root component on creation. Also keeps a reference to
 * both the root component and the {@link ViewTrackingManager} this list is associated with.
 */
class RootComponentList extends ArrayList<Item> {
    final ViewTrackingManager viewTrackingManager;
    final Item rootComponent;

    RootComponentList(ViewTrackingManager viewTrackingManager, Item rootComponent) {
        super();
        this.viewTrackingManager = viewTrackingManager;
        this.rootComponent = rootComponent;
        add(rootComponent);
    }
}
