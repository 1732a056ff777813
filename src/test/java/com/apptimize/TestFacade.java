/*
 * Helpers that put the static Apptimize facade back to a blank state and run setup to completion,
 * so each test starts from nothing.
 */
package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** The facade's state is static and outlives a test: the tests start it afresh and wait for its setup here. */
final class TestFacade {
    private TestFacade() {
    }

    static void reset() {
        // Holding Apptimize.lock keeps other facade calls from seeing the reset half done; device
        // attributes and listeners are left alone, which is why ExperimentsTest clears them
        // itself.
        synchronized (Apptimize.lock) {
            Apptimize.environment = null;
            Apptimize.manager = null;
            Apptimize.viewTracker = null;
            // A new map replaces the pending user attributes instead of clearing the old one.
            Apptimize.pendingUserAttributes = new HashMap<String, Object>();
        }
    }

    /** Options that keep developer mode (the dashboard link) off. */
    static ApptimizeOptions withoutDeveloperMode() {
        ApptimizeOptions options = new ApptimizeOptions();
        options.setDeveloperModeDisabled(true);
        return options;
    }

    /** Sets the library up, then waits for the facade's serial executor and the main looper. */
    static void setUpAndWait(Context app, String appKey, ApptimizeOptions options) throws Exception {
        Apptimize.setup(app, appKey, options);
        // An empty task finishes only after everything queued before it on the serial executor, so
        // setup's queued work is done; after 30 seconds get throws TimeoutException.
        Apptimize.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
