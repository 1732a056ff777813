/*
 * Drives the library end to end inside a simulated Android app and prints what each step observed.
 * It points the library at a local stub dashboard, sets it up, and feeds it hand-built experiment
 * metadata. It then runs a code-block test, reads a dynamic variable, and tracks events and a user
 * attribute. Setup, metadata processing and the dashboard connection all finish in the background,
 * so the run waits on the executor or polls between steps.
 */
package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.apptimize.stubs.DashboardServer;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: a small debuggable host app under Robolectric that uses the library and prints what it sees.
 * Run it with {@code mvn -q test -Pexample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    /** The app's code-block test: one method per variant. */
    public static class Checkout extends ApptimizeTest {
        /**
         * Set by whichever variant method runTest invoked, so the printout shows the chosen
         * branch; it stays null if none ran.
         */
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

    /**
     * Builds one metadata node from the kind plus alternating key and value arguments, e.g.
     * node("variable", "name", "price") gives {kind: variable, name: price}; pairs must come in
     * key-first order with String keys.
     */
    private static JSONObject node(String kind, Object... pairs) {
        JSONObject json = new JSONObject();
        json.put("kind", kind);
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    /** One experiment: the install ids in buckets 0-499 get variantA, 500-999 variantB. */
    private static JSONObject experiment(String name, long id, JSONObject valueA, JSONObject valueB) {
        // For id 10, step 0 makes record 10 with variant id 100 under range [0, 500), and step 1
        // makes record 11 with variant id 110 under range [500, 1000).
        JSONArray children = new JSONArray();
        String[] variants = {"variantA", "variantB"};
        JSONObject[] values = {valueA, valueB};
        for (int i = 0; i < 2; i++) {
            JSONObject record = node("record", "id", id + i, "experimentName", name, "variantId", (id + i) * 10,
                    "variantName", variants[i], "children", new JSONArray().put(values[i]));
            children.put(node("range", "ranges", new JSONArray().put(new JSONArray().put(i * 500).put(i * 500 + 500)),
                    "children", new JSONArray().put(record)));
        }
        return node("keyed", "seed", name, "children", children);
    }

    private static JSONObject metadata(String doubleType) {
        // The type string comes from the caller. variantB's node is a separate object made by
        // reparsing this node's JSON text, with only value changed to 2.5, so the two variants
        // never share one mutable node.
        JSONObject price = node("variable", "type", doubleType, "name", "price", "value", 1.5);
        return new JSONObject().put("version", 1).put("children", new JSONArray()
                .put(experiment("checkout", 10, node("test", "type", "", "name", "checkout", "variant", "variantA"),
                        node("test", "type", "", "name", "checkout", "variant", "variantB")))
                .put(experiment("banner", 20, node("test", "type", "", "name", "banner", "variant", "variantA"),
                        node("test", "type", "", "name", "banner", "variant", "variantB")))
                .put(experiment("price", 30, price, new JSONObject(price.toString()).put("value", 2.5))));
    }

    @Test
    public void run() throws Exception {
        DashboardServer dashboard = new DashboardServer();
        // Set before setup, which starts the library's background work.
        DebugFlags.serverUrl = dashboard.startAndGetUrl();
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        ApptimizeVar<Double> price = ApptimizeVar.createDouble("price", 1.0);
        Apptimize.setOnExperimentRunListener((experiment, variant, firstRun) ->
                System.out.println("run listener: " + experiment + " -> " + variant + (firstRun ? " (first run)" : "")));
        Apptimize.setup(app, "example-app-key");
        // Submitting an empty task and waiting on it blocks until every earlier task on the
        // single-thread executor, setup's included, has run; the wait is capped at 30 seconds.
        Apptimize.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        ExperimentEngine experiments = Apptimize.manager.getDataStore();
        System.out.println("setup done, install id " + experiments.getInstallId());

        // The metadata goes straight to the engine instead of being fetched from the dashboard.
        experiments.submitMetadata(ServerResponse.fromJson(metadata(ApptimizeVars.getType(price)), Apptimize.environment),
                "example-metadata", "example-app-key");
        // Polls up to 200 times at 25 ms (5 seconds) for a current state built from that metadata,
        // and simply moves on if none appears.
        for (int i = 0; i < 200 && experiments.getCurrentState() == null; i++) {
            Thread.sleep(25);
        }
        // Runs the tasks posted to the simulated main looper before the test is run.
        shadowOf(Looper.getMainLooper()).idle();

        Checkout checkout = new Checkout();
        Apptimize.runTest("checkout", checkout);
        System.out.println("test checkout ran: " + checkout.ran);
        System.out.println("variable price: " + Apptimize.getDouble("price", 1.0));

        Apptimize.track("opened_cart");
        Apptimize.track("purchase", 19.99);
        Apptimize.setUserAttribute("plan", "gold");
        // Same barrier: the tracking tasks queued above have run before attributes are read.
        Apptimize.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        System.out.println("user attributes: " + Apptimize.getUserAttributes());
        System.out.println("test info: " + Apptimize.getTestInfo().keySet());

        Robolectric.buildActivity(Activity.class).setup();
        ConnectionClient link = Apptimize.manager.getCommandHandler().uploader;
        // Waits up to 250 times at 20 ms (5 seconds) for the dashboard link to connect.
        for (int i = 0; i < 250 && !link.isConnected(); i++) {
            Thread.sleep(20);
        }
        EventQueue events = StorageFactory.open(app, StorageKeys.PRIMARY, ThreadPools.DEFAULT);
        // Flushed first, so the events tracked above are in the store before it is read.
        events.getBuffer().flush();
        System.out.println("stored events: " + events.open().openReader().getAll());
        System.out.println("dashboard link: " + link.state + ", connections seen by the dashboard: "
                + dashboard.getOpens() + ", frames it received: " + dashboard.getFrames());
        link.shutdown();
        dashboard.stop(1000);
    }
}
