/*
 * Checks Apptimize.setup on a debuggable app: which parts of the object graph exist with and
 * without developer mode, that an unrecognized property makes setup throw and leaves no
 * environment, and that a test and a variable fall back when no metadata has arrived. Before each
 * test setUp marks the app debuggable and resets the static facade.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The |= sets only FLAG_DEBUGGABLE and keeps the other application flags.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        TestFacade.reset();
    }

    private void setUpAndWait(ApptimizeOptions options) throws Exception {
        TestFacade.setUpAndWait(app, "test-app-key", options);
    }

    /** Setup of a debuggable app builds the graph, developer mode included. */
    @Test
    public void setupBuildsTheGraph() throws Exception {
        setUpAndWait(new ApptimizeOptions());
        assertNotNull(Apptimize.manager);
        assertNotNull(Apptimize.manager.getDataStore());
        assertNotNull(Apptimize.manager.getDataStore().eventLogger);
        assertNotNull(Apptimize.manager.getCommandHandler());
        assertNotNull(Apptimize.viewTracker);
    }

    /** With developer mode disabled there is no dashboard link, the rest is built. */
    @Test
    public void setupWithDeveloperModeDisabled() throws Exception {
        ApptimizeOptions options = new ApptimizeOptions();
        options.setDeveloperModeDisabled(true);
        setUpAndWait(options);
        assertNotNull(Apptimize.manager.getDataStore().eventLogger);
        // The command handler is the one part missing here, while the event logger and view
        // tracker are still built.
        assertNull(Apptimize.manager.getCommandHandler());
        assertNotNull(Apptimize.viewTracker);
    }

    /** Error path: a property with a named key is refused. */
    @Test
    public void setupRefusesUnknownProperty() {
        final Properties properties = new Properties();
        properties.setProperty("pollInterval", "5000");
        // setup must throw ApptimizeException and leave environment null, so a refused property
        // leaves no partly set up facade.
        assertThrows(ApptimizeException.class, () -> Apptimize.setup(app, "test-app-key", properties));
        assertNull(Apptimize.environment);
    }

    /** A code-block test and a variable without metadata: baseline runs, the variable keeps its default. */
    @Test
    public void testAndVariableFallBack() throws Exception {
        setUpAndWait(new ApptimizeOptions());
        // Index 0 records a baseline run and index 1 a variation run; only the baseline is
        // asserted.
        final boolean[] ran = new boolean[2];
        Apptimize.runTest("buttonColor", new ApptimizeTest() {
            @Override
            public void baseline() {
                ran[0] = true;
            }

            public void variation1() {
                ran[1] = true;
            }
        });
        assertTrue(ran[0]);
        // With no metadata the default comes back exactly, hence the zero delta.
        assertEquals(2.5, Apptimize.getDouble("price", 2.5), 0.0);
    }
}
