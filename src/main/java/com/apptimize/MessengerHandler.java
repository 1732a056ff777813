package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class MessengerHandler {

    abstract void record(String str, long l);

    abstract Messenger messenger();

    abstract void deliver(Message message);

    abstract void handle(Message message);
}
