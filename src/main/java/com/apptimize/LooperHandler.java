package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that passes each message as a MessageRunnable to the dispatcher's queue.
 */
class LooperHandler extends Handler {
    final MessageDispatcher dispatcher;

    LooperHandler(final MessageDispatcher dispatcher, final Looper looper) {
        super(looper);
        this.dispatcher = dispatcher;
    }

    @Override
    public void handleMessage(final Message msg) {
        // A copy: the looper recycles msg as soon as this returns.
        BuildFlags.dispatch(MessageDispatcher.queue, new MessageRunnable(this.dispatcher, Message.obtain(msg)));
    }
}
