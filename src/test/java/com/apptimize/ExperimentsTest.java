/*
 * Exercises the experiment engine through the static Apptimize facade. Each test resets the shared
 * static state and runs setup with developer mode off, then drives events, attributes, metadata
 * and listeners and asserts on what reached listeners, metrics, the event log and the attribute
 * maps. Work moves between the facade executor, the callback executor and the main looper, so
 * every assertion follows awaitCallbacks or a bounded polling loop. The private metrics revision
 * is read by reflection to count how many changes a step recorded.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events, user attributes, listeners and experiment info, through the ExperimentEngine setup builds. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {
    /**
     * Robolectric application, fetched again in setUp for each test and passed to every setup
     * call.
     */
    private Application app;

    /**
     * Code-block test run for the "banner" experiment, whose variantA method matches the variant
     * named in metadata(); both bodies are empty because only the run listener's reports are
     * checked.
     */
    public static class Banner extends ApptimizeTest {
        @Override
        public void baseline() {
        }

        public void variantA() {
        }
    }

    /**
     * Without clearing device attributes, processed listeners and the run listener, registrations
     * left by an earlier test would add to the counts asserted here.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestFacade.reset();
        Apptimize.deviceAttributes = new HashMap<String, Object>();
        Apptimize.processedListeners.clear();
        Apptimize.experimentRunListener = null;
    }

    /**
     * Runs setup and waits for it, then returns the engine owned by the manager; tests that need
     * the engine must call this before anything else.
     */
    private ExperimentEngine setUpAndWait() throws Exception {
        TestFacade.setUpAndWait(app, "experiments-app-key", TestFacade.withoutDeveloperMode());
        return Apptimize.manager.getDataStore();
    }

    /**
     * An empty task runs only after everything queued before it on the same executor, so waiting
     * on it drains that queue; the three stages are drained in turn, and a stage that stays busy
     * for ten seconds makes get throw TimeoutException.
     */
    private static void awaitCallbacks() throws Exception {
        Apptimize.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        ThreadPools.callbackExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Comparing the revision before and after a step gives how many changes it recorded, e.g. two
     * track calls move revision r to r + 2; a renamed field fails with NoSuchFieldException.
     */
    private static long revision(ExperimentEngine em3) throws Exception {
        Field metrics = ExperimentEngine.class.getDeclaredField("metrics");
        metrics.setAccessible(true);
        return ((MetricsTracker) metrics.get(em3)).getCurrentChange().getRevision();
    }

    /** Tracked events reach the listeners, the metrics and the event log. */
    @Test
    public void trackedEventsReachLoggerAndMetrics() throws Exception {
        ExperimentEngine em3 = setUpAndWait();
        final List<String> heard = new CopyOnWriteArrayList<>();
        em3.addEventListener(new EventListener() {
            @Override
            public void onEnrolled(long experimentId) {
            }

            @Override
            public void onEvent(String name, EventType type, Map<String, Object> attributes) {
                heard.add(name + ":" + type);
            }
        });
        // Baselines are taken after setup so that anything setup itself recorded does not count
        // towards the +2 asserted below.
        long before = revision(em3);
        int stored = em3.eventLogger.pendingCount();

        Apptimize.track("signup");
        Apptimize.track("revenue", 2.5);
        awaitCallbacks();

        assertEquals(2, heard.size());
        assertTrue(heard.contains("signup:" + EventType.CUSTOM));
        assertEquals(before + 2, revision(em3));
        // The pending count can still lag behind, so this polls every 25 ms for up to 200 rounds,
        // about five seconds, before the final assert.
        for (int i = 0; i < 200 && em3.eventLogger.pendingCount() < stored + 2; i++) {
            Thread.sleep(25);
        }
        assertEquals(stored + 2, em3.eventLogger.pendingCount());
    }

    /** User attributes set before and after setup, the device attributes applied too, removal and clearing. */
    @Test
    public void userAndDeviceAttributes() throws Exception {
        // Set before setup, so the value waits in the pending user attributes that
        // TestFacade.reset replaces, and the assertions below expect it in the started engine.
        Apptimize.setUserAttribute("plan", "pro");
        Apptimize.deviceAttributes.put("screen", "large");
        ExperimentEngine em3 = setUpAndWait();

        // the user attributes changed at start, and the device attributes are applied all the same
        assertEquals("pro", Apptimize.getUserAttributes().get("plan"));
        assertEquals("large", Apptimize.manager.getAttributes(AttributeScope.DEVICE).get("screen"));

        Apptimize.setUserAttribute("age", 30);
        // A null value removes the key instead of storing null, as the containsKey check asserts.
        Apptimize.setUserAttribute("plan", null);
        Map<String, Object> user = Apptimize.getUserAttributes();
        assertEquals(30, user.get("age"));
        assertFalse(user.containsKey("plan"));
        assertEquals("large", em3.getAttributes().get("screen"));

        // kept for the next setup on the same storage
        TestFacade.reset();
        // Reset drops the environment and manager but not what setup stored, so the second setup
        // with the same app key reads back age = 30.
        setUpAndWait();
        assertEquals(30, Apptimize.getUserAttributes().get("age"));

        // Clearing touches only the user scope; the device scope still holds screen = large.
        Apptimize.clearUserAttributes();
        assertTrue(Apptimize.getUserAttributes().isEmpty());
        assertEquals("large", Apptimize.manager.getAttributes(AttributeScope.DEVICE).get("screen"));
    }

    /**
     * Builds a node of the given kind plus alternating key/value pairs; an odd number of pairs
     * throws ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static JSONObject node(String kind, Object... pairs) {
        JSONObject json = new JSONObject();
        json.put("kind", kind);
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    /** One test, "banner", whose one variant covers every bucket. The test key tag is a hidden string (""). */
    private static JSONObject metadata() {
        // Innermost node, naming the experiment and the variant that the run listener is expected
        // to report.
        JSONObject value = node("test", "type", "", "name", "banner", "variant", "variantA");
        // Record with id 10, the key later looked up in getExperimentInfo, and variant id 100.
        JSONObject record = node("record", "id", 10L, "experimentName", "banner", "variantId", 100L,
                "variantName", "variantA", "children", new JSONArray().put(value));
        // The ranges value is a list holding the single [0, 1000] pair, with the record as the
        // only child.
        JSONObject range = node("range", "ranges", new JSONArray().put(new JSONArray().put(0).put(1000)),
                "children", new JSONArray().put(record));
        // Root with version 1 and one keyed node seeded by the experiment name, so the tree reads
        // keyed, then range, then record, then test.
        return new JSONObject().put("version", 1).put("children",
                new JSONArray().put(node("keyed", "seed", "banner", "children", new JSONArray().put(range))));
    }

    /** Processed listener at start and after new metadata, run listener (first run, then not), test info and experiment info. */
    @Test
    public void listenersAndExperimentInfo() throws Exception {
        final AtomicInteger processed = new AtomicInteger();
        final List<String> runs = new CopyOnWriteArrayList<>();
        // Registered before setup, so the processing done at start counts as the first call.
        Apptimize.addOnExperimentsProcessedListener(processed::incrementAndGet);
        Apptimize.setOnExperimentRunListener((test, variant, firstRun) -> runs.add(test + "/" + variant + "/" + firstRun));
        ExperimentEngine em3 = setUpAndWait();
        assertEquals(1, processed.get());

        // Processing happens off this thread, so the loop below polls for a current state for up
        // to about five seconds.
        em3.submitMetadata(ServerResponse.fromJson(metadata(), Apptimize.environment), "meta-1", "experiments-app-key");
        for (int i = 0; i < 200 && em3.getCurrentState() == null; i++) {
            Thread.sleep(25);
        }
        assertNotNull(em3.getCurrentState());
        // The same test runs twice: the first report carries firstRun true and the second false.
        Apptimize.runTest("banner", new Banner());
        Apptimize.runTest("banner", new Banner());
        awaitCallbacks();

        // the new metadata was processed once
        assertEquals(2, processed.get());
        assertEquals(2, runs.size());
        assertEquals("banner/variantA/true", runs.get(0));
        assertEquals("banner/variantA/false", runs.get(1));
        ApptimizeTestInfo info = Apptimize.getTestInfo().get("banner");
        assertEquals("variantA", info.getEnrolledVariantName());
        assertTrue(info.userHasParticipated());
        assertEquals("banner", Apptimize.manager.getExperimentInfo().get(10L).get(""));

        // an attribute change runs the experiments again and tells the processed listener once
        Apptimize.setUserAttribute("plan", "pro");
        // The count moves from 2 to 3.
        awaitCallbacks();
        assertEquals(3, processed.get());
    }
}
