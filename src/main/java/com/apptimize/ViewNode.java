/*
 * Wraps one Android view as a node in a tree of GraphNode objects, holding the view only weakly so
 * that a collected view yields empty state, empty JSON and no children. reload derives a ViewState
 * from the owner's state plus this view's descriptor and stored property values, then cascades to
 * child nodes, reports each change to the event tracker and re-registers a view listener. toJson
 * flushes the event buffer and serializes geometry, descriptors, property values and children
 * recursively. Stored values are written back to the view by syncValues, which sets the updating
 * flag so that those writes do not re-enter bindMethod.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode implements GraphNode {
    /**
     * Supplies the property list and property lookups for a view, taken from the host once at
     * construction.
     */
    final PropertyRegistry viewHelper;
    /**
     * Properties whose bindMethod call is still running; a nested call for the same property
     * returns early instead of recursing.
     */
    private Set<ViewProperty<?, ?, ?>> pending = new HashSet<>();
    /**
     * Every method reads this reference and falls back to an empty result or returns early when
     * the view has been collected.
     */
    private final WeakReference<View> viewRef;
    private final EventTracker tracker;
    private final ViewHost factory;
    /**
     * Owner and index are set by the constructor and by bind while not frozen; index feeds
     * describe, so it is part of this node's descriptor.
     */
    private GraphNode owner;
    private Integer index;
    /**
     * Hash of the last applied state, recorded in applyState.
     */
    private Integer hash = null;
    /**
     * Child nodes built by collectChildren; applyState reloads each of them after replacing this
     * node's state.
     */
    private List<GraphNode> nodes;
    /**
     * Event triggers of the current state, scanned by onResume and onPause.
     */
    private List<EventTrigger> children = new ArrayList<>();
    /**
     * Set by freeze and never cleared; afterwards bind keeps the old owner and index, and
     * propagate does nothing unless hidden is true.
     */
    private boolean frozen = false;
    /**
     * Values to force onto the view, keyed by property; applyValues reports them in place of live
     * values and syncValues writes them back.
     */
    Map<ViewProperty<?, ?, ?>, Object> values;
    /**
     * True while syncValues is writing properties, so bindMethod ignores the callbacks those
     * writes trigger.
     */
    boolean updating = false;
    private final EventBuffer scheduler;
    /**
     * Constant table filled once in the static block; code refers to entries by position.
     */
    private static final String[] strings;
    static final String TAG;
    ViewState state;

    static {
        // Each entry is decoded in order, so strings[i] always corresponds to encoded[i].
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int ix = 0; ix < encoded.length; ix++) {
            strings[ix] = decode(encoded[ix]);
        }
        TAG = ViewNode.class.getSimpleName();
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String value) {
        // Each character is XORed with one of five masks picked by its position modulo 5, and the
        // cycle repeats every five characters; XOR is its own inverse, and interning makes equal
        // results share one instance.
        char[] chars = value.toCharArray();
        int ix = 0;
        while (ix < chars.length) {
            int mask;
            switch (ix % 5) {
                case 0:
                    mask = 54;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 36;
                    break;
                case 3:
                    mask = 60;
                    break;
                default:
                    mask = 27;
                    break;
            }
            chars[ix] = (char) (chars[ix] ^ mask);
            ix++;
        }
        return new String(chars).intern();
    }

    /**
     * Starts with an empty state and no children; refreshChildren or relink builds the child list.
     */
    public ViewNode(View view, GraphNode owner, Integer index, ViewHost factory) {
        viewRef = new WeakReference<>(view);
        this.owner = owner;
        this.index = index;
        values = new HashMap<>();
        this.factory = factory;
        this.viewHelper = factory.getPropertyRegistry();
        this.scheduler = factory.getEventBuffer();
        this.tracker = factory.getEventTracker();
        this.nodes = new ArrayList<>();
        this.state = ViewState.empty();
    }

    @Override
    public void refreshChildren() {
        // The reload cascades to the previous child list, which is replaced only afterwards.
        reload();

        this.nodes = collectChildren();
    }

    @Override
    public void bind(GraphNode owner, Integer index) {
        if (!frozen) {
            this.owner = owner;
            this.index = index;
        }
        // Reloads even when frozen, so the state is recomputed against whichever owner is kept.
        reload();
    }

    @Override
    public void freeze() {
        frozen = true;
    }

    private ViewState buildState() {
        final View view = viewRef.get();
        if (view == null) {
            return ViewState.empty();
        }
        // The owner's state is the base, so a node's state depends on all of its ancestors.
        return owner.getState().derive(describe(view), new ViewPropertyValues(viewHelper, view, values));
    }

    @Override
    public void reload() {
        ViewState state = buildState();
        applyState(state);
    }

    private void applyState(ViewState state) {
        // skip when both the current and the new state are empty
        if (!this.state.isEmpty() || !state.isEmpty()) {
            // Logged before the assignment, so the change count reported is that of the old state.
            FileLogger.logValueWithStack(strings[0] + index + strings[2] + this.state.getChanges().size(),
                    viewRef.get());
            // Assigned before children reload, because each child's buildState reads this node's
            // state through owner.getState().
            this.state = state;

            for (GraphNode node : nodes) {
                node.reload();
            }

            // Every change of the new state is logged and its event tracked, each time applyState
            // runs.
            for (ViewChange diff : this.state.getChanges()) {
                FileLogger.logValue(strings[1], diff);
                tracker.track(diff.getEvent());
            }

            this.children = this.state.getEvents();
            // A new listener is registered on every apply that passes the empty check.
            registerListener();
            this.hash = state.getHash();
        }
    }

    @Override
    public JSONObject toJson() {
        return buildJson();
    }

    protected List<GraphNode> collectChildren() {
        final List<GraphNode> children = new ArrayList<GraphNode>();
        final View view = viewRef.get();

        if (view == null) {
            return children;
        }

        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup)view;
            final int count = group.getChildCount();
            for (int ix = 0; ix < count; ix++) {
                if (factory.supports(group.getChildAt(ix))) {
                    // Only supported children get nodes, but the index passed is the position
                    // among all children, so a supported child after one unsupported child gets
                    // index 1.
                    children.add(factory.createNode(group.getChildAt(ix), this, ix));
                }
            }
        }

        return children;
    }

    @Override
    public void relink() {
        // Builds the new child tree, gathers every descendant into a set, then propagates over the
        // old children so those absent from the set reapply their stored values.
        final List<GraphNode> oldNodes = this.nodes;
        this.nodes = collectChildren();

        final Set<GraphNode> nodes = new HashSet<>();
        collectNodes(nodes);
        for (GraphNode node: oldNodes) {
            node.propagate(false, nodes);
        }
    }

    @Override
    public void collectNodes(Set<GraphNode> nodes) {
        // Depth-first; adds descendants only, never this node itself.
        for (GraphNode node : this.nodes) {
            nodes.add(node);
            node.collectNodes(nodes);
        }
    }

    private JSONObject buildJson() {
        // Flushes buffered work before the view is read, so the snapshot reflects it.
        scheduler.flush();

        final View view = viewRef.get();

        if (view == null) {
            return new JSONObject();
        }

        final JSONObject json = describeView(view);
        final JSONArray values = viewHelper.getPropertiesJson(view);
        // Replaces live values in the property array with stored values where they exist.
        applyValues(view, values);

        if (values.length() == 0) {
            Log2.warn(TAG, strings[4] + view.getClass().getName());
        }

        final JSONArray nodes = new JSONArray();
        // Children serialize recursively in list order, so the JSON mirrors the node tree.
        for (GraphNode node: this.nodes) {
            nodes.put(node.toJson());
        }

        json.put(strings[6], nodes);
        json.put(strings[5], values);

        return json;
    }

    private void applyValues(View view, JSONArray array) {
        for (int ix = 0; ix < array.length(); ix++) {
            final JSONObject virtual = array.getJSONObject(ix);
            // Each entry names its property; the registry maps that name back to a property of
            // this view.
            final ViewProperty property = viewHelper.getProperty(view, virtual.getString(strings[8]));

            final Object value;
            // A stored value wins; otherwise the entry's own value is copied across to the other
            // key.
            if (values.containsKey(property)) {
                value = values.get(property);
            } else {
                value = virtual.get(strings[9]);
            }

            virtual.put(strings[10], value);
        }
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public List<Item> getDescriptors() {
        final View view = viewRef.get();
        if (view == null) {
            return new ArrayList<>();
        }

        // Appends this view's item to the owner's list, giving the descriptor path from the root
        // down to this node; a collected view returns an empty list even when ancestors are alive.
        final List<Item> items = owner.getDescriptors();
        items.add(describe(view));
        return items;
    }

    protected Item describe(View view) {
        return ItemFactory.create(view.getClass(), strings[25], index);
    }

    private JSONObject describeView(View view) {
        // Left and top are shifted by the view's offset; group details are added only on API level
        // 18 and above.
        final Point position = ViewUtils.getOffset(view);
        final JSONObject json = new JSONObject();

        json.put(strings[16], view.getLeft() + position.x);
        json.put(strings[15], view.getClass().getName());
        json.put(strings[17], Item.toJson(getDescriptors()));
        json.put(strings[13], getEventTypes(view));
        json.put(strings[14], wrapView(view));
        json.put(strings[11], view.getWidth());
        json.put(strings[12], view.getTop() + position.y);
        json.put(strings[19], view.getHeight());
        json.put(strings[20], ViewUtils.describe(view));
        if (view instanceof ViewGroup && android.os.Build.VERSION.SDK_INT >= 18) {
            json.put(strings[18], ViewGroupUtils.describe((ViewGroup) view));
        }
        return json;
    }

    private JSONObject wrapView(View view) {
        return new ViewDetailsJson(this, view);
    }

    protected JSONArray getEventTypes(View view) {
        final JSONArray types = new JSONArray();

        // Clickability is the only event type checked.
        if (view.isClickable()) {
            types.put(strings[3]);
        }
        return types;
    }

    @Override
    public void propagate(boolean hidden, Set<GraphNode> nodes) {
        // Recursion always passes false, so a frozen descendant stops there and its subtree is not
        // visited.
        if (frozen && !hidden) {
            return;
        }

        if (!nodes.contains(this)) {
            // Reapplies stored values to a node not found in the set; an empty skip collection
            // means no property is left out.
            resetValues();
        }

        for (GraphNode node : this.nodes) {
            node.propagate(false, nodes);
        }
    }

    private void resetValues() {
        syncValues(Collections.<ViewProperty>emptySet());
    }

    @SuppressWarnings({ "rawtypes" })
    private void syncValues(Collection<ViewProperty> defaults) {
        // The buffer is prepared even when the view turns out to be collected.
        scheduler.prepare();
        final View view = viewRef.get();

        if (view == null) {
            return;
        }

        // The previous flag is restored in finally, so a nested call leaves the outer call's flag
        // intact.
        final boolean updating = this.updating;
        this.updating = true;
        try {
            if (!values.isEmpty()) {
                for (Map.Entry<ViewProperty<?, ?, ?>, Object> item : values.entrySet()) {
                    final ViewProperty property = item.getKey();

                    // properties in the given collection are left untouched
                    if (defaults.contains(property)) {
                        continue;
                    }
                    // a value that cannot be read or compared is written anyway
                    boolean isChanged = true;
                    try {
                        // Writes only when the live value and the stored value differ as JSON.
                        isChanged = !JsonUtils.jsonEquals(property.getValue(view), item.getValue());
                    } catch (PropertyException e) {
                        Log2.error(TAG, strings[24] + property.getName(), e);
                    } catch (JSONException e) {
                        Log2.error(TAG, strings[23] + property.getName(), e);
                    }
                    if (isChanged) {
                        property.setValue(view, item.getValue());
                    }
                }
            }
        } finally {
            this.updating = updating;
        }
    }

    private void syncValue(ViewProperty property) {
        // Throws IllegalStateException off the main thread; properties without a stored value are
        // ignored.
        if (!DeviceUtils.isMainThread()) {
            throw new IllegalStateException(strings[7]);
        }

        if (!values.containsKey(property)) {
            return;
        }

        final View view = viewRef.get();

        if (view == null) {
            return;
        }

        // Posts the write to the buffer rather than writing now.
        scheduler.post(new PropertyValueUpdater(this, property, view));
    }

    private void registerListener() {
        final View view = viewRef.get();

        if (view == null) {
            return;
        }

        scheduler.observe(view, new ViewStateListener(this, view));
    }

    @Override
    public void bindMethod(ViewProperty property, Method method) {
        // Skips callbacks caused by this node's own writes and repeat calls for a property already
        // in progress; pending is cleared in finally even when syncValue throws.
        if (updating) {
            return;
        }

        if (pending.contains(property)) {
            return;
        }

        try {
            pending.add(property);

            if (DebugFlags.checkCallStacks) {
                // The call-stack check runs only when the debug flag is on.
                StackTraceChecker.checkCallStack(property, method);
            }

            syncValue(property);
            reload();
        } finally {
            pending.remove(property);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void onResume() {
        for (EventTrigger child: children) {
            // Tracks the events of triggers with one type on resume; onPause below matches another
            // type.
            if (child.getType().equals(strings[22])) {
                tracker.track(child.getEvent());
            }
        }
    }

    @Override
    public void onPause() {
        for (EventTrigger child: children) {
            if (child.getType().equals(strings[21])) {
                tracker.track(child.getEvent());
            }
        }
    }
}
