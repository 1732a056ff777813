/*
 * Runnable that records one named event with the shared manager while holding Apptimize.lock, so
 * the null checks and the tracking call see the same manager; it may end early after the verbose
 * log check, logs instead when there is no manager or no event name, and otherwise forwards the
 * name to trackEvent.
 */
package com.apptimize;

final class EventTrackingTask implements Runnable {

    final String eventName;

    EventTrackingTask(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public void run() {
        synchronized (Apptimize.lock) {
            // A true result from logMessage ends the task without tracking anything.
            if (Apptimize.stateGuard != null && Apptimize.stateGuard.logMessage(ApptimizeOptions.LogLevel.Verbose, Apptimize.TAG, strings[0])) {
                return;
            }
            // The manager is checked before the name, so with no manager and a null name
            // strings[2] is logged, not strings[1].
            if (Apptimize.manager == null) {
                Log2.info(Apptimize.TAG, strings[2]);
            } else if (eventName == null) {
                Log2.info(Apptimize.TAG, strings[1]);
            } else {
                Apptimize.manager.trackEvent(eventName);
            }
        }
    }

    // Strings are stored XOR-encoded and decoded when the class is loaded.
    private static final String[] strings;
    static {
        strings = new String[] {
                decode(""), decode(""), decode("")
        };
    }

    /**
     * Each char is XORed with a key chosen by its position mod 5, so position 7 uses the case 2
     * key; running the result through again gives back the input.
     */
    private static String decode(String string) {
        char[] chars = string.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int xorval;
            switch (pos % 5) {
                case 0: xorval = 8; break;
                case 1: xorval = 6; break;
                case 2: xorval = 58; break;
                case 3: xorval = 123; break;
                default:
                    xorval = 3;
            }
            chars[pos] = (char) (chars[pos] ^ xorval);
        }
        return new String(chars).intern();
    }
}
