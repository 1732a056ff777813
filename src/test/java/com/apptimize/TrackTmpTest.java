package com.apptimize;

import static org.junit.Assert.assertTrue;
import android.os.Looper;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackTmpTest {
    @Test
    public void track() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Apptimize.track("early");
        Apptimize.setup(RuntimeEnvironment.getApplication(), "k");
        Apptimize.track("purchase");
        Apptimize.track("revenue", 3.5);
        Apptimize.executor.submit(() -> {}).get(30, TimeUnit.SECONDS);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        EventLogger l = Apptimize.manager.getDataStore().eventLogger;
        System.out.println("PENDING " + l.hasPending() + " " + l.loadPending());
        System.out.println("METRIC " + Apptimize.manager.getDataStore().metrics.getCurrentChange());
    }
}
