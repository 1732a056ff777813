/*
 * Abstract contract for a component that exposes an Android Messenger and handles update and
 * broadcast messages.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class MessengerHandler {

    abstract void broadcastChange(String key, long csv);

    abstract Messenger getMessenger();

    abstract void handleUpdate(Message message);

    abstract void handleBroadcast(Message message);
}
