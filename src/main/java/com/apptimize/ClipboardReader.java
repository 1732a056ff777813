/*
 * Runs, on its own thread, a ClipboardReadTask built from this object, which holds the application
 * context and a shared AtomicReference. The task is handed to SafeRunner along with
 * DeviceUtils.logTag and this class's tag.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ClipboardReader extends Thread {
    /**
     * Supplied by the creator and left package-private and final, so the same reference stays
     * reachable through this object for the task's lifetime.
     */
    final AtomicReference clipRef;
    final Context ctx;
    private static final String tag;

    static {
        // Builds the tag by walking the characters one at a time and XORing each one with a value
        // picked by its position modulo 5. pos counts the characters already done, and the outer
        // loop ends once pos reaches the length.
        char[] chars = ""
                .toCharArray();
        int len = chars.length;
        int pos = 0;
        int end = len;
        char[] buf = chars;
        boolean xorDone;
        // A one-character array goes straight into the XOR step. Any other length meets the end
        // check first, so an empty array is never indexed.
        if (len != 1) {
            xorDone = true;
        } else {
            xorDone = false;
        }
        while (true) {
            if (!xorDone) {
                char[] buf1 = buf;
                int k = pos;
                while (true) {
                    char ch = buf1[k];
                    byte key;
                    switch (pos % 5) {
                        case 0:
                            key = 17;
                            break;
                        case 1:
                            key = 68;
                            break;
                        case 2:
                            key = 24;
                            break;
                        case 3:
                            key = 111;
                            break;
                        default:
                            key = 126;
                    }
                    buf1[k] = (char) (ch ^ key);
                    pos++;
                    if ((end = end) != 0) {
                        break;
                    }
                    buf1 = buf;
                    k = end;
                }
                xorDone = true;
                continue;
            }
            if ((end = end) <= pos) {
                break;
            }
            xorDone = false;
        }
        tag = new String(buf).intern();
    }

    ClipboardReader(Context ctx2, AtomicReference clipRef2) {
        this.ctx = ctx2;
        this.clipRef = clipRef2;
    }

    @Override
    public void run() {
        SafeRunner.execute(DeviceUtils.logTag, new ClipboardReadTask(this), tag);
    }
}
