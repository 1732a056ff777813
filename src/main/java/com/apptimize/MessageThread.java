/*
 * Provides a named HandlerThread whose looper runs the replies of the cross-process relay.
 */
package com.apptimize;

import android.os.HandlerThread;

/**
 * The thread whose looper runs the messages of the cross-process relay.
 */
class MessageThread extends HandlerThread {
    MessageThread() {
        super(MessageThread.class.getSimpleName());
    }

    static MessageThread create() {
        MessageThread thread = new MessageThread();
        // The thread is started before it is returned, because HandlerThread.getLooper returns
        // null on a thread that was never started.
        thread.start();
        return thread;
    }
}
