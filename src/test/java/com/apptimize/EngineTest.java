/*
 * Drives the ExperimentEngine that setup builds with hand-written metadata trees: keyed nodes
 * split buckets 0 to 1000 into ranges, each range holding one record whose child is a test or a
 * variable. Helpers compute the expected variant with the same KeyedNode bucketing, send the
 * metadata, then poll until that version's snapshot is in force before calling the public API.
 * Results reach the tests through Recorder, the run-listener map and getTestInfo.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Experiment metadata, built with the engine's own plain JSON keys, handed to the ExperimentEngine that
 * setup built, assigns each install id the variant of its bucket.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /** The key tag runTest looks test values up with is a hidden string, so empty at run time. */
    private static final String TEST_TAG = "";

    private Application app;
    /**
     * Concurrent because the run listener may be called on the callback executor while the test
     * thread reads the map.
     */
    private final Map<String, String> runs = new ConcurrentHashMap<>();

    /**
     * ran records which of its methods runTest invoked.
     */
    public static class Recorder extends ApptimizeTest {
        String ran;

        @Override
        public void baseline() {
            ran = "baseline";
        }

        public void variantA() {
            ran = "variantA";
        }

        public void variantB() {
            ran = "variantB";
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestFacade.reset();
        // Keeps the last variant per experiment name; a later run of the same experiment
        // overwrites it.
        Apptimize.setOnExperimentRunListener((experiment, variant, first) -> runs.put(experiment, variant));
    }

    private ExperimentEngine setUpAndWait() throws Exception {
        TestFacade.setUpAndWait(app, "engine-app-key", TestFacade.withoutDeveloperMode());
        return Apptimize.manager.getDataStore();
    }

    /** Waits until the snapshot of this metadata version is in force, then lets the listeners run. */
    private static void awaitVersion(ExperimentEngine em3, int version) throws Exception {
        // Up to 200 tries 25 ms apart, about 5 s; the main looper is idled on each pass so posted
        // work can move the state forward.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Snapshot snapshot = em3.getCurrentState();
            // Matching the group's version means an older snapshot still in force does not count.
            if (snapshot != null && snapshot.getState().getGroup().getVersion() == version) {
                // Draining the callback executor and then the looper lets listeners for the new
                // snapshot finish before the caller asserts.
                ThreadPools.callbackExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("metadata version " + version + " not applied");
    }

    private static JSONObject node(String kind, Object... pairs) {
        JSONObject json = new JSONObject();
        json.put("kind", kind);
        // Arguments are read two at a time as key then value; an odd count would throw on the
        // missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    private static JSONObject range(int start, int end, JSONObject record) {
        // One half-open [start, end) span with a single child record.
        return node("range", "ranges", new JSONArray().put(new JSONArray().put(start).put(end)),
                "children", new JSONArray().put(record));
    }

    private static JSONObject record(String experiment, long id, String variant, JSONObject value) {
        // Variant ids are the record id times ten, so records 10 and 11 carry variant ids 100 and
        // 110.
        return node("record", "id", id, "experimentName", experiment, "variantId", id * 10,
                "variantName", variant, "children", new JSONArray().put(value));
    }

    /** One experiment keyed by its name: variantA below the split, variantB from it. */
    private static JSONObject experiment(String name, long id, int split, JSONObject valueA, JSONObject valueB) {
        // Buckets below split go to record id with variantA, the rest to id + 1 with variantB;
        // e.g. id 10, split 500: buckets 0 to 499 give variant 100, and 500 to 999 give variant
        // 110.
        return node("keyed", "seed", name, "children", new JSONArray()
                .put(range(0, split, record(name, id, "variantA", valueA)))
                .put(range(split, 1000, record(name, id + 1, "variantB", valueB))));
    }

    private static JSONObject test(String name, String variant) {
        return node("test", "type", TEST_TAG, "name", name, "variant", variant);
    }

    private static JSONObject metadata(int version, int split, String doubleType) {
        JSONObject price = node("variable", "type", doubleType, "name", "price", "value", 1.5);
        // t1 splits at the parameter, t2 and price at 500; price's variantB copy differs only in
        // its value, 2.5 against 1.5.
        return new JSONObject().put("version", version).put("children", new JSONArray()
                .put(experiment("t1", 10, split, test("t1", "variantA"), test("t1", "variantB")))
                .put(experiment("t2", 20, 500, test("t2", "variantA"), test("t2", "variantB")))
                .put(experiment("price", 30, 500, price, new JSONObject(price.toString()).put("value", 2.5))));
    }

    private static void send(ExperimentEngine em3, JSONObject metadata) {
        // The metadata id is built from the version, so each version is sent under its own name.
        em3.submitMetadata(ServerResponse.fromJson(metadata, Apptimize.environment), "meta-" + metadata.getInt("version"), "engine-app-key");
    }

    private static String bucketVariant(ExperimentEngine em3, String seed, int split) {
        // the install id is the bucketing key (the runner's ownerId)
        Integer bucket = new KeyedNode(seed, KeyedNode.BUCKETS, Collections.<Node>emptyList()).resolve(em3.getInstallId());
        return bucket < split ? "variantA" : "variantB";
    }

    private static String ran(String testName) {
        Recorder recorder = new Recorder();
        Apptimize.runTest(testName, recorder);
        return recorder.ran;
    }

    @Test
    public void metadataAssignsTheBucketsVariantsAndIsRestored() throws Exception {
        ExperimentEngine em3 = setUpAndWait();
        // The double type tag is taken from a real double variable so the metadata matches what
        // getDouble looks up.
        String doubleType = ApptimizeVars.getType(ApptimizeVar.createDouble("price", 0.0));
        send(em3, metadata(1, 500, doubleType));
        awaitVersion(em3, 1);

        String t1 = bucketVariant(em3, "t1", 500);
        String t2 = bucketVariant(em3, "t2", 500);
        // The expected price follows from the price experiment's own bucket: variantA carries 1.5,
        // variantB 2.5.
        double price = bucketVariant(em3, "price", 500).equals("variantA") ? 1.5 : 2.5;
        assertEquals(t1, ran("t1"));
        assertEquals(t2, ran("t2"));
        assertEquals(price, Apptimize.getDouble("price", 0.0), 0.0);
        // Draining the callback executor lets the run listener record t1 before runs is read.
        ThreadPools.callbackExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertEquals(t1, runs.get("t1"));
        Map<String, ApptimizeTestInfo> infos = Apptimize.getTestInfo();
        assertEquals(t1, infos.get("t1").getEnrolledVariantName());
        assertEquals(t2, infos.get("t2").getEnrolledVariantName());
        assertNotNull(infos.get("price"));

        // a new setup on the same storage restores the stored state
        TestFacade.reset();
        ExperimentEngine restored = setUpAndWait();
        awaitVersion(restored, 1);
        assertEquals(t1, ran("t1"));
        assertEquals(t2, ran("t2"));
        assertEquals(price, Apptimize.getDouble("price", 0.0), 0.0);
        // the restored engine can still change its forced variant ids
        restored.addActiveId(100L);
        restored.removeActiveId(100L);
        restored.clearActiveIds();
    }

    @Test
    public void forcedVariantWinsOverTheBucket() throws Exception {
        ExperimentEngine em3 = setUpAndWait();
        send(em3, metadata(1, 500, ""));
        awaitVersion(em3, 1);
        String bucket = bucketVariant(em3, "t1", 500);
        assertEquals(bucket, ran("t1"));

        boolean forceB = bucket.equals("variantA");
        // Variant 110 is t1's variantB and 100 its variantA; the one opposite the bucket's variant
        // is forced.
        em3.addActiveId(forceB ? 110L : 100L);
        // The snapshot lists record ids, so forcing variant 110 shows up as 11 and variant 100 as
        // 10; polls up to about 5 s.
        for (int i = 0; i < 200 && !em3.getCurrentState().getIds().contains(forceB ? 11L : 10L); i++) {
            Thread.sleep(25);
        }
        assertTrue(em3.getCurrentState().getIds().contains(forceB ? 11L : 10L));
        assertEquals(forceB ? "variantB" : "variantA", ran("t1"));
    }

    @Test
    public void rangeStartIsInAndEndIsOut() throws Exception {
        ExperimentEngine em3 = setUpAndWait();
        // Using the actual bucket as the split puts it exactly on a range boundary, testing both
        // edges with one install id.
        int bucket = new KeyedNode("t1", KeyedNode.BUCKETS, Collections.<Node>emptyList()).resolve(em3.getInstallId());
        // the bucket is the start of the second range
        send(em3, metadata(1, bucket, ""));
        awaitVersion(em3, 1);
        assertEquals("variantB", ran("t1"));
        // the bucket is the last of the first range
        send(em3, metadata(2, bucket + 1, ""));
        awaitVersion(em3, 2);
        assertEquals("variantA", ran("t1"));
    }
}
