/*
 * Runs on the given looper, so hub requests are handled one at a time on that thread, and
 * handleMessage maps each message code to the matching hub method.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the messages that the clients (MessageDispatcher) send to the hub.
 */
class HubHandler extends Handler {
    // The codes of the messages from client to hub.
    static final int REGISTER = 1;
    static final int UPDATE = 2;
    static final int BROADCAST = 3;
    static final int ACTIVATE = 4;
    static final int DEACTIVATE = 5;
    static final int PAUSE = 6;

    final ProcessMessengerHub hub;

    HubHandler(ProcessMessengerHub hub, Looper looper) {
        super(looper);
        this.hub = hub;
    }

    @Override
    public void handleMessage(Message msg) {
        // The codes must match those the clients send. PAUSE ignores the message body and pauses
        // everything, and unknown codes fall back to Handler's default handleMessage, which does
        // nothing.
        switch (msg.what) {
            case REGISTER:
                hub.handleRegister(msg);
                break;
            case UPDATE:
                hub.handleUpdate(msg);
                break;
            case BROADCAST:
                hub.handleBroadcast(msg);
                break;
            case ACTIVATE:
                hub.handleActivate(msg);
                break;
            case DEACTIVATE:
                hub.handleDeactivate(msg);
                break;
            case PAUSE:
                hub.pauseAll();
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
