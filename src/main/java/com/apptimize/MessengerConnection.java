/*
 * Links a bound Android service to a MessageDispatcher. When the service connects, the binder is
 * wrapped in a Messenger, stored on the dispatcher, and the dispatcher is then notified. When the
 * service disconnects, a warning naming the component is logged before the dispatcher is notified.
 * The only text used is the decoded log prefix.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class MessengerConnection implements ServiceConnection {
    final MessageDispatcher dispatcher;
    private static final String DISCONNECT_PREFIX;

    static {
        DISCONNECT_PREFIX = decode("");
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        // The length check keeps the do-while from indexing into a zero-length array, since a
        // do-while body runs before its condition is tested.
        if (chars.length > 0) do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    MessengerConnection(MessageDispatcher messageDispatcher) {
        this.dispatcher = messageDispatcher;
    }

    public void onServiceConnected(ComponentName className, IBinder binder) {
        // The messenger is assigned before onConnected is called, so it is already in place when
        // the dispatcher is notified.
        this.dispatcher.messenger = new Messenger(binder);
        this.dispatcher.onConnected();
    }

    public void onServiceDisconnected(ComponentName className) {
        Log2.warn(MessageDispatcher.TAG, DISCONNECT_PREFIX + className);
        // The dispatcher's messenger field is not cleared by this method itself.
        this.dispatcher.onDisconnected();
    }
}
