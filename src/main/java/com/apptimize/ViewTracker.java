/*
 * One of three factories makes each tracker, giving the root an Item of kind "activity", "window"
 * or "object", and the tracker holds the root view only weakly. Its ViewState comes from matching
 * the config's changes against that root item. update then builds or reuses the root view's node
 * through the ViewHost, while applyConfig keeps the node it has and reloads it. The GraphNode
 * calls that walk the tree pass straight to the root node and do nothing while there is none.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The root of one tracked view tree (an Activity, a popup window or a fragment-like object): it holds the
 * config's changes for the tree and the node of the root view.
 */
class ViewTracker implements GraphNode {
    private final Item rootItem;
    /**
     * Weak, so a tracker that outlives its Activity or window does not keep the views alive;
     * update skips building once the reference is cleared.
     */
    private final WeakReference<View> rootView;
    private final ViewHost host;
    private ViewState state;
    /**
     * The root view's node; the constructor builds none, so it stays null until the first update
     * with a live view, and toJson, reload and the rest do nothing until then.
     */
    private GraphNode node;

    private ViewTracker(Item rootItem, View rootView, VisualConfig config, ViewHost host) {
        this.rootItem = rootItem;
        this.rootView = new WeakReference<View>(rootView);
        this.host = host;
        this.state = build(config);
    }

    static ViewTracker forActivity(Activity activity, VisualConfig config, ViewHost host) {
        // For an Activity, the root view is its window's decor view, the top of that window's view
        // tree.
        return new ViewTracker(ItemFactory.create("activity", activity.getClass(), null), activity.getWindow().getDecorView(), config, host);
    }

    static ViewTracker forView(ViewKey key, Activity activity, View view, VisualConfig config, ViewHost host) {
        // A window item records the owner's class together with the current Activity's class.
        return new ViewTracker(ItemFactory.create("window", key.getObject().getClass(), activity.getClass()), view, config, host);
    }

    static ViewTracker forObject(Object object, View view, Integer position, VisualConfig config, ViewHost host) {
        // The position goes into the item, so a selector with a position can pick out one object
        // among several of the same class.
        return new ViewTracker(ItemFactory.create("object", object.getClass(), null, position), view, config, host);
    }

    private ViewState build(VisualConfig config) {
        // Null values: the root item has no view to write to, so derive only advances the paths
        // whose first step fits it. Example: a change with path [activity X, view A] goes on at
        // depth 1, and one whose first step is another activity is dropped.
        return ViewState.forChanges(config.getChanges()).derive(rootItem, null);
    }

    // Scans the tree again and applies the config.
    void update(VisualConfig config) {
        state = build(config);
        View view = rootView.get();
        if (view != null) {
            // The tracker is the parent and the index is 0, so the root node sits directly under
            // the tracker; a view met before reuses its cached node.
            node = host.createNode(view, this, 0);
        }
    }

    // Applies a new config to the nodes already built.
    void applyConfig(VisualConfig config) {
        // Unlike update, no nodes are made, so views added since the last update are not reached.
        state = build(config);
        reload();
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public JSONObject toJson() {
        // An empty object when no node has been built yet.
        return node != null ? node.toJson() : new JSONObject();
    }

    @Override
    public void propagate(boolean enabled, Set<GraphNode> set) {
        if (node != null) {
            node.propagate(enabled, set);
        }
    }

    @Override
    public List<Item> getDescriptors() {
        List<Item> items = new ArrayList<Item>();
        items.add(rootItem);
        return items;
    }

    @Override
    public void collectNodes(Set<GraphNode> set) {
        if (node != null) {
            // The root node is added, but the tracker itself is not.
            set.add(node);
            node.collectNodes(set);
        }
    }

    @Override
    public void refreshChildren() {
        if (node != null) {
            node.refreshChildren();
        }
    }

    @Override
    public void bind(GraphNode owner, Integer index) {
    }

    @Override
    public void freeze() {
    }

    @Override
    public void reload() {
        if (node != null) {
            node.reload();
        }
    }

    @Override
    public void relink() {
        if (node != null) {
            node.relink();
        }
    }

    @Override
    public void bindMethod(ViewProperty property, Method method) {
    }

    @Override
    public void onResume() {
        if (node != null) {
            node.onResume();
        }
    }

    @Override
    public void onPause() {
        if (node != null) {
            node.onPause();
        }
    }
}
