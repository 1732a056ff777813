package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that passes each message as a MessageTask to the dispatcher's queue.
 */
class LooperHandler extends Handler {
    final MessageDispatcher dispatcher;

    LooperHandler(final MessageDispatcher dispatcher, final Looper looper) {
        super(looper);
        this.dispatcher = dispatcher;
    }

    @Override
    public void handleMessage(final Message msg) {
        BuildFlags.dispatch(MessageDispatcher.queue, new MessageTask(this, msg));
    }
}
