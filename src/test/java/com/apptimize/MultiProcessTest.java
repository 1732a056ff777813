/*
 * Checks the process hub that ApptimizeCore runs in the service process, and the plain port that
 * other processes keep. The static serviceChecked and serviceProcess flags are written by
 * reflection to choose the process role. tearDown clears them, the real-service binding property
 * and the facade environment, since all three are static and would carry into later tests. In the
 * hub test two simulated clients register, send activation changes and a pause through the
 * service's Messenger, and their replies are compared as code strings.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MultiProcessTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        setServiceLookup(false, false);
        System.clearProperty("robolectric.bindRealServices");
        Apptimize.environment = null;
    }

    @Test
    public void hubRelaysRegisterActivateAndPause() throws Exception {
        Flags flags = new Flags();
        // fail is reached only if start returns normally instead of throwing.
        try {
            new ApptimizeCore(flags).start(app);
            fail("start should stop at the hidden service-name lookup");
        } catch (NullPointerException expected) {
            // getSystemService("") is null under Robolectric.
        }

        // Stand in for that lookup: this is the service process, and ApptimizeService is bound for real.
        setServiceLookup(true, true);
        // With real service binding on, Robolectric delivers the bind to ApptimizeService, which
        // must also be registered with the package manager to be found.
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(app, ApptimizeService.class));
        // The hub's own pid is 100, distinct from the client pids 101 and 102.
        ShadowProcess.setPid(100);
        ApptimizeCore core = new ApptimizeCore(flags);
        Apptimize.environment = new Environment(app, core, flags);
        core.start(app);
        IBinder binder = Robolectric.setupService(ApptimizeService.class).onBind(new Intent());
        // The bound binder must be the core's own Messenger binder, so messages sent through it
        // reach the core's handler.
        assertSame(core.getMessenger().getBinder(), binder);
        await(() -> core.getState() == Dispatcher.STATE_REGISTERED);

        Messenger hub = new Messenger(binder);
        List<Message> first = new ArrayList<Message>();
        List<Message> second = new ArrayList<Message>();
        Messenger firstReplies = replies(first);
        Messenger secondReplies = replies(second);
        // Registers pids 101 and 102, each with its own reply Messenger; the pid travels in the
        // bundle under strings[13], not in arg1.
        for (int pid = 101; pid <= 102; pid++) {
            Message register = Message.obtain(null, HubHandler.REGISTER);
            register.getData().putInt(ProcessMessengerHub.strings[13], pid);
            register.replyTo = pid == 101 ? firstReplies : secondReplies;
            hub.send(register);
        }
        // Both clients activate, 101 deactivates, 102 activates again, then a pause goes out with
        // no reply target.
        hub.send(activation(HubHandler.ACTIVATE, 101, firstReplies));
        hub.send(activation(HubHandler.ACTIVATE, 102, secondReplies));
        hub.send(activation(HubHandler.DEACTIVATE, 101, firstReplies));
        hub.send(activation(HubHandler.ACTIVATE, 102, secondReplies));
        hub.send(Message.obtain(null, HubHandler.PAUSE));
        // Waits for three replies to 101 and four to 102; each list starts with code 4 and ends
        // with code 5, with code-3 replies in between showing arg1 (1 for 101; 0 then 1 for 102).
        await(() -> first.size() == 3 && second.size() == 4);

        assertEquals("[4, 3:1, 5]", describe(first));
        assertEquals("[4, 3:0, 3:1, 5]", describe(second));
        await(() -> core.getState() == Dispatcher.STATE_PAUSED);
    }

    @Test
    public void otherProcessKeepsAPort() throws Exception {
        setServiceLookup(true, false);
        Flags flags = new Flags();
        ApptimizeCore core = new ApptimizeCore(flags);
        Apptimize.environment = new Environment(app, core, flags);
        core.start(app);
        assertNotNull(core.getMessenger());
        core.recordTimestamp("launch", 1L);
        core.shutdown();
    }

    /**
     * Builds a message with the pid in arg1 and the client's reply Messenger.
     */
    private static Message activation(int what, int pid, Messenger replyTo) {
        Message message = Message.obtain(null, what, pid, 0);
        message.replyTo = replyTo;
        return message;
    }

    // A simulated client process: the replies that reach its Messenger.
    private static Messenger replies(final List<Message> received) {
        // Message.obtain(msg) copies each reply because the looper recycles a message once its
        // handler returns, which would reset the fields of a stored original.
        return new Messenger(new Handler(Looper.getMainLooper(), msg -> received.add(Message.obtain(msg))));
    }

    /**
     * Code 3 is shown as 3:arg1 and other codes as bare numbers, e.g. "[4, 3:1, 5]".
     */
    private static String describe(List<Message> messages) {
        List<String> codes = new ArrayList<String>();
        for (Message m : messages) {
            codes.add(m.what == 3 ? "3:" + m.arg1 : String.valueOf(m.what));
        }
        return codes.toString();
    }

    /**
     * Polls up to 500 rounds, idling the main looper and sleeping 10 ms each, about five seconds,
     * then asserts so a timeout fails as an assertion.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(true, condition.getAsBoolean());
    }

    /**
     * Writes both static flags with a null receiver; a renamed field fails with
     * NoSuchFieldException.
     */
    private static void setServiceLookup(boolean checked, boolean isService) throws Exception {
        Field field = ApptimizeCore.class.getDeclaredField("serviceChecked");
        field.setAccessible(true);
        field.setBoolean(null, checked);
        field = ApptimizeCore.class.getDeclaredField("serviceProcess");
        field.setAccessible(true);
        field.setBoolean(null, isService);
    }
}
