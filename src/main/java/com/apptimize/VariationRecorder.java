/*
 * When run, records which variation method name belongs to an experiment by putting the pair into
 * Apptimize.variationMethods while holding Apptimize.lock.
 */
package com.apptimize;

final class VariationRecorder implements Runnable {
    private static final String logMessage = decode("");

    /**
     * Both values are fixed at construction, so a recorder puts the same pair each time it runs.
     */
    final String experimentName;
    final String variationMethodName;

    VariationRecorder(String experimentName, String variationMethodName) {
        this.experimentName = experimentName;
        this.variationMethodName = variationMethodName;
    }

    // Reverses the XOR masking applied to the string literal of this class.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 41;
                    break;
                case 1:
                    mask = 71;
                    break;
                case 2:
                    mask = 53;
                    break;
                case 3:
                    mask = 58;
                    break;
                default:
                    mask = 107;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        synchronized (Apptimize.lock) {
            // When stateGuard exists and its logMessage call returns true, run ends without
            // recording; a null stateGuard never blocks the put. The check and the put both happen
            // under Apptimize.lock, so no other holder of that lock can change stateGuard between
            // them.
            if (Apptimize.stateGuard != null && Apptimize.stateGuard.logMessage(ApptimizeOptions.LogLevel.Verbose, Apptimize.TAG, logMessage)) {
                return;
            }
            Apptimize.variationMethods.put(this.experimentName, this.variationMethodName);
        }
    }
}
