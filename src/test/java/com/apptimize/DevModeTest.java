/*
 * Robolectric tests that run the real Apptimize setup against a local DashboardServer stub or
 * against crafted process lists, waiting on the facade's executor before asserting. Static facade
 * state is reset at the start of each test, and the server URL override is cleared afterwards, so
 * tests stay independent.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.Process;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.apptimize.stubs.DashboardServer;

@RunWith(RobolectricTestRunner.class)
public class DevModeTest {
    private final DashboardServer server = new DashboardServer();

    @After
    public void tearDown() throws Exception {
        // Clearing the static override first keeps a later setup from reaching this stopped
        // server.
        DebugFlags.serverUrl = null;
        server.stop(1000);
    }

    /**
     * Polls every 20 ms until the condition holds or millis pass, then asserts it once more, so a
     * timeout fails on the condition's final value.
     */
    private static void await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** The link opens in the foreground; "" type refreshes the delegate, another type closes and reconnects. */
    @Test
    public void dashboardLinkCommandsAndReconnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before setup so setup sees a debuggable app.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        DebugFlags.serverUrl = server.startAndGetUrl();
        TestFacade.reset();
        Apptimize.activityTracker = null;
        Apptimize.setup(app, "test-app-key");
        // Waiting on an empty task gives the work setup queued ahead of it time to run; the 30 s
        // bound keeps a stuck executor from hanging the test.
        Apptimize.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        final DashboardSession handler = Apptimize.manager.getCommandHandler();
        final ConnectionClient client = handler.uploader;
        // No activity exists yet, so the connection has not started.
        assertEquals(ConnectionState.STOPPED, client.state);

        final AtomicInteger refreshes = new AtomicInteger();
        handler.setDelegate(new ServerDelegate(Apptimize.viewTracker, null) {
            @Override
            public void refresh() {
                refreshes.incrementAndGet();
            }
        });
        // Creating and resuming an activity puts the app in the foreground, after which the first
        // connection is awaited.
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> server.getOpens() == 1 && client.isConnected(), 5000);

        // An empty command reaches the delegate as one refresh, counted by the override.
        server.sendText("{}");
        await(() -> refreshes.get() == 1, 5000);
        // the hello and this send stop at the hidden charset: no frame reaches the dashboard
        client.send(new JSONObject());
        assertTrue(server.getFrames().isEmpty());

        // Any other type makes the client drop the socket, seen as one close, then reconnect, seen
        // as a second open.
        server.sendText("{\"\":\"other\"}");
        await(() -> server.getCloses() == 1, 5000);
        await(() -> server.getOpens() == 2 && client.isConnected(), 6000);

        // The 3.5 s sleep gives any pending reconnect time to fire; the open count staying at 2
        // shows that shutdown stopped reconnecting.
        client.shutdown();
        assertEquals(ConnectionState.STOPPED, client.state);
        Thread.sleep(3500);
        assertEquals(2, server.getOpens());
        assertFalse(client.isConnected());
        // Idling the main looper runs any callbacks still posted to it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A setup reports the crash entry an earlier launch left and leaves no marker of its own; the gate blocks
     * public calls in a secondary process and passes them in the main one.
     */
    @Test
    public void gateBlocksSecondaryProcessOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the crash entry's name is hidden (""), so its file is the marker folder's own path
        assertTrue(FlagFiles.getCacheFile(app, "").createNewFile());
        TestFacade.reset();
        // developer mode off: the debuggable answer is cached for the process
        Apptimize.setup(app, "test-app-key", TestFacade.withoutDeveloperMode());
        Apptimize.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // No file named by the build id remains in the cache folder after setup.
        assertFalse(new File(app.getCacheDir(), DeviceUtils.getBuildId()).exists());
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Scans Robolectric's captured log for the report of the entry the earlier launch
            // left.
            reported |= item.msg.contains("CACHED_ERROR");
        }
        assertTrue(reported);

        // A fresh Environment and store initialisation give ConfigCache what it needs outside the
        // facade.
        Environment env = new Environment(app, null, new Flags());
        PreferenceStore.init(env);
        assertFalse(DeviceUtils.isSecondaryProcess(app));
        // The last argument is true in the main process, and logMessage then returns false: the
        // call is not blocked.
        assertFalse(new ConfigCache(app, env, false, !DeviceUtils.isSecondaryProcess(app))
                .logMessage(ApptimizeOptions.LogLevel.Info, "DevModeTest", "passes"));

        // Listing this pid under the package name plus ":remote" makes the current process look
        // secondary.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":remote", Process.myPid(), null);
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(other));
        assertTrue(DeviceUtils.isSecondaryProcess(app));
        ConfigCache secondary = new ConfigCache(app, env, false, !DeviceUtils.isSecondaryProcess(app));
        assertTrue(secondary.logMessage(ApptimizeOptions.LogLevel.Info, "DevModeTest", "blocked"));
        // no marker file there: writing it fails and clearing it does nothing
        assertFalse(secondary.writeCacheFile("setup did not finish"));
        secondary.clearCache();

        // a lock that can't be taken (its hidden file name leaves the files folder itself) leaves reads at the default
        PreferenceStore store = PreferenceStore.getInstance();
        // Reflection saves the store's storage field so the test can put it back after initStorage
        // replaces it.
        Field storage = PreferenceStore.class.getDeclaredField("storage");
        storage.setAccessible(true);
        Object kept = storage.get(store);
        store.initStorage(app);
        try {
            // The read falls back to the given default, true.
            assertTrue(store.getBoolean(app, "unread", true));
        } finally {
            // Restoring in finally keeps later tests on the original storage even when the
            // assertion fails.
            storage.set(store, kept);
        }
    }
}
