/*
 * Runnable that registers a listener for processed experiments while holding a shared lock. It
 * registers only when the shared state guard is null or its log call returns false. It then hands
 * the listener to the manager if one exists, and always adds it to the shared listener list.
 */
package com.apptimize;

final class ProcessedListenerTask implements Runnable {
    final Apptimize.OnExperimentsProcessedListener listener;
    private static final String logTag;

    static {
        // Each character is XORed with a key chosen by its position modulo 5, then interned.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        logTag = new String(chars).intern();
    }


    ProcessedListenerTask(Apptimize.OnExperimentsProcessedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        synchronized (Apptimize.lock)
        {
            // A true result from the guard's verbose log call skips registration entirely.
            if (Apptimize.stateGuard == null || !Apptimize.stateGuard.logMessage(ApptimizeOptions.LogLevel.Verbose, Apptimize.TAG,
                    logTag))
            {
                if (Apptimize.manager != null)
                {
                    Apptimize.manager.addProcessedListener(listener);
                }
                // Added to the shared list whether or not a manager exists.
                Apptimize.processedListeners.add(listener);
            }
        }
    }
}
