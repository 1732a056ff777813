/*
 * A MessengerHandler whose update, broadcast and change hooks do nothing, so its only behaviour is
 * a lazily created Messenger.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class MessengerClient extends MessengerHandler {
    private Messenger messenger = null;

    @Override
    public void handleUpdate(Message message) {}

    @Override
    public void handleBroadcast(Message message) {}

    @Override
    public void broadcastChange(String key, long value) {}

    @Override
    public Messenger getMessenger() {
        if (messenger == null) {
            // The no-argument Handler binds to the looper of the thread that makes the first call.
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }
}
