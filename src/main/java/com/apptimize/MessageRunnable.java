/*
 * Defers a Message to its dispatcher: running calls handleMessage with the message captured at
 * construction.
 */
package com.apptimize;

import android.os.Message;

class MessageRunnable implements Runnable {

    final MessageDispatcher owner;
    final Message msg;

    MessageRunnable(MessageDispatcher owner, Message msg) {
        this.owner = owner;
        this.msg = msg;
    }

    @Override
    public void run() {
        owner.handleMessage(msg);
    }
}
