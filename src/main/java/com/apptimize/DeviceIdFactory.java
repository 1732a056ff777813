/*
 * Reads the clipboard on a separate ClipboardReader thread, waiting a bounded time; if text
 * arrives, it becomes the pairing guid.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Fills the pairing guid from the text on the clipboard (the dashboard's pairing code), read on its own thread.
 */
class DeviceIdFactory {
    static PairingInfo populate(Context context, PairingInfo pairing) {
        AtomicReference<String> clip = new AtomicReference<String>();
        ClipboardReader reader = new ClipboardReader(context, clip);
        reader.start();
        try {
            // Waits at most 1000 ms; if the reader has not produced text by then, the guid is left
            // as it was and the reader thread keeps running.
            reader.join(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
        if (clip.get() != null) {
            pairing.setGuid(clip.get());
        }
        return pairing;
    }
}
