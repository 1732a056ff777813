/*
 * Tests event storage, the metrics tracker and network failure handling through a real facade
 * setup. setUpFacade resets the static facade and runs setup, and settle waits for both the facade
 * executor and the background pool, so later reads see every queued write. Reflection reaches
 * private fields of the data store and tracker to compare state across setups.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * A shared no-op task whose only use is waiting for an executor to reach it.
     */
    private static final Runnable NOTHING = new Runnable() {
        @Override
        public void run() {
        }
    };
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setUpFacade();
    }

    // a new setup of the facade, whose state is static
    private void setUpFacade() throws Exception {
        TestFacade.reset();
        Apptimize.setup(app, "test-app-key");
        settle();
    }

    // waits for the facade's queue, then for the logger's
    private void settle() throws Exception {
        Apptimize.executor.submit(NOTHING).get(30, TimeUnit.SECONDS);
        ThreadPools.BACKGROUND.submit(NOTHING).get(30, TimeUnit.SECONDS);
    }

    private EventQueue queue() {
        return StorageFactory.open(app, StorageKeys.PRIMARY, ThreadPools.DEFAULT);
    }

    private static List<JSONObject> stored(EventQueue queue) {
        return queue.open().openReader().getAll();
    }

    private static EventLogger logger() {
        return Apptimize.manager.getDataStore().eventLogger;
    }

    /**
     * Reads a private field declared on the object's own class; an inherited field would not be
     * found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static MetricsTracker tracker() throws Exception {
        return (MetricsTracker) field(Apptimize.manager.getDataStore(), "metrics");
    }

    /** Tracked events are stored in order with rising sequence numbers and times; they, the metrics and the history survive a new setup. */
    @Test
    public void trackedEventsAreStoredInOrderAndSurviveNewSetup() throws Exception {
        // Counts events already stored, so later checks are relative to it.
        int before = stored(queue()).size();
        Apptimize.track("opened");
        Apptimize.track("spent", 2.5);
        settle();
        Apptimize.manager.trackEvent("screen", EventType.VIEW, new HashMap<String, Object>());
        Apptimize.manager.trackEvent("tap", EventType.INTERACTION, new HashMap<String, Object>());
        settle();
        List<JSONObject> events = stored(queue());
        assertEquals(before + 4, events.size());
        // The second new event carries the 2.5, read back as a double.
        assertEquals(2.5, events.get(before + 1).getJSONObject("").getDouble(""), 0);
        // Marking the current change uploaded lets the next setup show that the uploaded version
        // was stored too.
        tracker().markUploaded(tracker().getCurrentChange());
        long revision = tracker().getCurrentChange().getRevision();
        Object totals = field(tracker(), "metrics");
        int history = Apptimize.manager.getDataStore().getHistory().size();
        // A revision above 0 shows the tracker counted the events; the history holds at least the
        // four new ones.
        assertTrue(revision > 0 && history >= 4);

        setUpFacade();
        // the tracker and the history are read back from the app's files
        assertEquals(revision, tracker().getCurrentChange().getRevision());
        assertEquals(revision, tracker().getUploadedVersion());
        assertEquals(totals, field(tracker(), "metrics"));
        assertEquals(history, Apptimize.manager.getDataStore().getHistory().size());
        Apptimize.track("again");
        settle();
        List<JSONObject> after = stored(queue());
        assertEquals(events.size() + 1, after.size());
        long lastSequence = 0;
        long lastTime = 0;
        // Every stored event must have a sequence and time above the one before it, across both
        // setups.
        for (JSONObject event : after) {
            assertTrue(BaseEntry.sequenceOf(event) > lastSequence);
            assertTrue(BaseEntry.timestampOf(event) > lastTime);
            lastSequence = BaseEntry.sequenceOf(event);
            lastTime = BaseEntry.timestampOf(event);
        }
        // and they are in the app's file
        queue().getBuffer().flush();
        File file = new File(app.getFilesDir(), StorageKeys.PRIMARY.getFileName());
        // A new EventQueue over that file sees the same count, so the events are on disk.
        assertEquals(after.size(), stored(new EventQueue(file, ThreadPools.DEFAULT)).size());
    }

    /** Once 1000 events are stored, the next one becomes the limit record (count 1000); later ones are dropped. */
    @Test
    public void storeIsLimitedTo1000Events() throws Exception {
        // Fills to exactly 1000, then adds 5 more: the first extra becomes the limit record and
        // the other 4 are dropped.
        int room = 1000 - stored(queue()).size();
        for (int i = 0; i < room + 5; i++) {
            logger().logCustomEvent("event" + i, EventType.CUSTOM, new HashMap<String, Object>());
        }
        settle();
        List<JSONObject> events = stored(queue());
        // 1000 events plus the one limit record.
        assertEquals(1001, events.size());
        JSONObject limit = events.get(1000);
        assertEquals(1000, limit.getInt(""));
        // The limit record still takes the next sequence number.
        assertTrue(BaseEntry.sequenceOf(limit) > BaseEntry.sequenceOf(events.get(999)));
    }

    /** An upload and a metadata fetch stop at the hidden request method, in onFailure; the events stay. A metadata
     * answer that lists this device switches the library off. */
    @Test
    public void failedUploadKeepsTheEvents() throws Exception {
        Apptimize.track("kept");
        settle();
        List<JSONObject> pending = logger().loadPending();
        final AtomicInteger opened = new AtomicInteger();
        // The subclass counts openConnection calls to show that both requests reached the network
        // layer before failing.
        NetworkClient client = new NetworkClient(new ConfigStore(), new SecureRandom(), new AppCredentials("1", "android"),
                "test-app-key", Apptimize.environment, Apptimize.store) {
            @Override
            public HttpURLConnection openConnection(URL url) throws IOException {
                opened.incrementAndGet();
                return super.openConnection(url);
            }
        };
        // fetchConnection returns null instead of throwing when the request fails.
        assertNull(client.fetchConnection("http://127.0.0.1:9/upload", new JSONArray(pending).toString()));
        final List<String> outcomes = new ArrayList<String>();
        client.getJson("http://127.0.0.1:9/metadata", null, new ResponseHandler<JSONObject>() {
            public void onSuccess(JSONObject result, HttpURLConnection connection) {
                outcomes.add("success");
            }

            public void onNotModified() {
                outcomes.add("not modified");
            }

            public void onFailure() {
                outcomes.add("failure");
            }

            public void onCancelled() {
                outcomes.add("cancelled");
            }
        });
        // Two opens: one for the upload, one for the metadata fetch.
        assertEquals(2, opened.get());
        assertEquals("[failure]", outcomes.toString());
        // The failure leaves the pending events untouched.
        assertEquals(pending.size(), logger().loadPending().size());
        assertTrue(logger().hasPending());

        // a metadata answer whose id list (its key is hidden: "") names another device leaves the library running;
        // one that names this device shuts it down
        HttpURLConnection answer = new HttpURLConnection(new URL("http://127.0.0.1:9/metadata")) {
            public void connect() {
            }

            public void disconnect() {
            }

            public boolean usingProxy() {
                return false;
            }
        };
        Apptimize.updater.processResponse(new JSONObject().put("", new JSONArray().put("other-device")), answer, "");
        assertFalse(Apptimize.manager.getDataStore().shutdown);
        // The build id is used as this device's id in the list.
        Apptimize.updater.processResponse(new JSONObject().put("", new JSONArray().put(DeviceUtils.getBuildId())), answer, "");
        assertTrue(Apptimize.manager.getDataStore().shutdown);
    }
}
