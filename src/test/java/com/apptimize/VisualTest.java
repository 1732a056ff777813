/*
 * Checks visual changes and Activity tracking. After setup a resumed Activity gets a view tracker;
 * a change set is built from its text view's path, round-tripped through parse and convert, and
 * applied through the ImageCache and ExperimentsCallback, and an empty set restores the view.
 * ActivityTracker's foreground state is followed across rotation and two Activities. An ImageCache
 * must call back at once for a group with no image URIs and run every callback queued for a
 * generation.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VisualTest {
    /**
     * Content is one LinearLayout holding a TextView with text "original", the view the change
     * targets.
     */
    public static class TextActivity extends Activity {
        TextView text;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout layout = new LinearLayout(this);
            text = new TextView(this);
            text.setText("original");
            layout.addView(text);
            setContentView(layout);
        }
    }

    private static ViewTrackingManager setUpAndWait() throws Exception {
        TestFacade.reset();
        // activityTracker is also cleared, since TestFacade.reset leaves it, so the tracker
        // asserted later comes from this setup; null options take the defaults.
        Apptimize.activityTracker = null;
        TestFacade.setUpAndWait(RuntimeEnvironment.getApplication(), "test-app-key", null);
        return Apptimize.viewTracker;
    }

    // The screen path of a view: the Activity, then every view from the window's root down (any kind).
    private static List<Item> pathOf(Activity activity, View view) {
        View root = activity.getWindow().getDecorView();
        List<Item> path = new ArrayList<Item>();
        // Inserting at index 0 makes the list run root-first; each step records the view's index
        // within its parent, and a view outside this window throws ClassCastException or
        // NullPointerException.
        for (View v = view; v != root; v = (View) v.getParent()) {
            path.add(0, ItemFactory.create(v.getClass(), null, ((ViewGroup) v.getParent()).indexOfChild(v)));
        }
        // The decor view gets index 0 and the activity item goes in front, giving activity, decor
        // view, ..., text view.
        path.add(0, ItemFactory.create(root.getClass(), null, 0));
        path.add(0, ItemFactory.create("activity", activity.getClass(), null));
        return path;
    }

    // As applyExperiments does: the change sets parsed from JSON go to the ImageCache setup built, then to the views.
    private static void preview(ViewTrackingManager manager, JSONArray json) {
        List<Batch> batches = Batch.parse(json);
        // The callback gets the manager config's current version and the same batches; idling the
        // main looper lets the view changes run before the caller asserts.
        manager.imageCache.fetch(batches, new ExperimentsCallback(manager, manager.config.getVersion(), batches));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** After setup a resumed Activity is tracked; a parsed change sets the view's text, an empty set puts it back. */
    @Test
    public void changeIsAppliedAndRestored() throws Exception {
        ViewTrackingManager manager = setUpAndWait();
        ActivityController<TextActivity> controller = Robolectric.buildActivity(TextActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TextActivity activity = controller.get();
        assertTrue(Apptimize.activityTracker.isForeground());
        assertEquals(1, manager.getAllTrackers().size());
        Set<GraphNode> nodes = new HashSet<GraphNode>();
        manager.getAllTrackers().get(0).collectNodes(nodes);
        // The hierarchy yields at least three nodes, the layout, the text view and a view above
        // them.
        assertTrue(nodes.size() >= 3);

        JSONArray path = Item.toJson(pathOf(activity, activity.text));
        // One change on the text view's path, key "text", value "changed", inside a set whose
        // items are that same path.
        JSONObject change = new JSONObject().put("path", path).put("key", "text").put("value", "changed");
        JSONArray json = new JSONArray().put(new JSONObject().put("items", path).put("changes", new JSONArray().put(change)));
        // a change set keeps its change through toJson and parse
        JSONArray again = new JSONArray(Batch.convert(Batch.parse(json)));
        assertEquals("text=changed", Batch.parse(again).get(0).getChanges().get(0).toString());
        preview(manager, again);
        assertEquals("changed", activity.text.getText().toString());

        // An empty array has no batches, so the earlier change is undone and the text is
        // "original" again.
        preview(manager, new JSONArray());
        assertEquals("original", activity.text.getText().toString());

        controller.pause().stop();
        assertFalse(Apptimize.activityTracker.isForeground());
    }

    /** The app is in the foreground while an Activity is started; a stop during rotation keeps it there. */
    @Test
    public void lifecycleTracksForeground() {
        Application application = RuntimeEnvironment.getApplication();
        // A tracker made apart from setup, which sees the lifecycle of Activities built after it.
        ActivityTracker tracker = new ActivityTracker(application);
        final List<Boolean> inBackground = new ArrayList<Boolean>();
        tracker.addListener(new AppStateListener() {
            @Override
            public void onAppStateChanged(boolean background) {
                inBackground.add(background);
            }
        });
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(tracker.isForeground());
        assertSame(first.get(), tracker.getCurrentActivity());
        // Recreating for rotation stops and rebuilds the Activity, yet the app stays in the
        // foreground.
        first.recreate();
        assertTrue(tracker.isForeground());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // The second Activity is already started, so stopping the first keeps the foreground; only
        // stopping the second moves to the background.
        first.pause().stop();
        assertTrue(tracker.isForeground());
        second.pause().stop();
        assertFalse(tracker.isForeground());
        // One report per transition, false on the first start and true on the last stop, and none
        // for the rotation.
        assertEquals(Arrays.asList(false, true), inBackground);
    }

    /** An experiment group with no image URIs calls back at once. */
    @Test
    public void imageCacheWithoutUrisCallsBackAtOnce() {
        Application application = RuntimeEnvironment.getApplication();
        Flags flags = new Flags();
        ImageCache cache = new ImageCache(application, new EventBuffer(), Executors.newSingleThreadExecutor(), null,
                new Environment(application, new ApptimizeCore(flags), flags));
        List<Item> path = Collections.singletonList(ItemFactory.create("activity", Activity.class, null));
        final List<Batch> batches = Collections.singletonList(new Batch(Collections.<NameValue>emptyList(), path,
                Collections.<ConfigChange>singletonList(new KeyedChange(path, "text", "changed"))));
        final boolean[] called = {false};
        // The group has one text change, no image and no upload targets, so the callback runs
        // before loadAsync returns and called[0] is checked without waiting.
        cache.loadAsync(new ExperimentGroup() {
            @Override
            public int getVersion() {
                return 1;
            }

            @Override
            public List<Batch> getBatches() {
                return batches;
            }

            @Override
            public List<String> getUploadTargets() {
                return Collections.emptyList();
            }

            @Override
            public List<Node> getChildren() {
                return Collections.emptyList();
            }
        }, new Runnable() {
            @Override
            public void run() {
                called[0] = true;
            }
        });
        assertTrue(called[0]);

        // every callback queued for a generation runs, with the verbose flag on too
        ImageCache.verbose = true;
        final int[] runs = {0};
        Runnable count = () -> runs[0]++;
        // Two callbacks queued under generation 9; BatchRunnable for that generation runs both, so
        // runs reaches 2, and verbose is reset for later tests.
        cache.callbacks.put(9, new ArrayList<Runnable>(Arrays.asList(count, count)));
        new BatchRunnable(cache, 9).run();
        ImageCache.verbose = false;
        assertEquals(2, runs[0]);
    }
}
