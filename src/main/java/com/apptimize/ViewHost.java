/*
 * Keeps one ViewNode per View in a WeakHashMap, so a view met again in a later scan reuses its
 * node; it also hands the registry, event buffer and observer to whatever asks for them. The
 * constructor builds the hook installer and the adapter tracker with this host, so both exist
 * before any node is made.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Builds the view nodes of the tracked trees, one node per view, and owns the hook installers.
 */
class ViewHost {
    static boolean guard;

    private final PropertyRegistry registry;
    private final EventBuffer eventBuffer;
    private final ViewObserver observer;
    private final ViewHookInstaller monitor;
    private final AdapterViewTracker adapterTracker;
    /**
     * Weak keys let an entry clear once nothing else holds its view strongly; a node that holds
     * its own view strongly would keep that view's entry alive.
     */
    private final Map<View, ViewNode> nodes = new WeakHashMap<View, ViewNode>();

    ViewHost(ClassLoader classLoader, PropertyRegistry registry, EventBuffer eventBuffer, ViewObserver observer, Environment environment) {
        this.registry = registry;
        this.eventBuffer = eventBuffer;
        this.observer = observer;
        this.monitor = new ViewHookInstaller(this, classLoader, environment);
        this.adapterTracker = new AdapterViewTracker(this, environment);
    }

    EventBuffer getEventBuffer() {
        return eventBuffer;
    }

    PropertyRegistry getPropertyRegistry() {
        return registry;
    }

    /**
     * The observer is handed out only as an EventTracker.
     */
    EventTracker getEventTracker() {
        return observer;
    }

    ViewHookInstaller getMonitor() {
        return monitor;
    }

    boolean supports(View view) {
        // Only null is refused, so every kind of view gets a node.
        return view != null;
    }

    // A view seen before keeps its node (and the original values in it); it is bound to its new place.
    GraphNode createNode(View view, GraphNode parent, int index) {
        ViewNode node = nodes.get(view);
        if (node == null) {
            node = new ViewNode(view, parent, index, this);
            nodes.put(view, node);
            // A new node fills its children at once; a node seen before is not refilled, only
            // given its new parent and index and relinked.
            node.refreshChildren();
        } else {
            node.bind(parent, index);
            node.relink();
        }
        return node;
    }
}
