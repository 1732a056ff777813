/*
 * Holds an EventBuffer and forwards each notifyOwner call to its handleCallback.
 */
package com.apptimize;

public class OwnerCallback {

    final EventBuffer eventBuffer;

    public OwnerCallback(EventBuffer eventBuffer) {
        this.eventBuffer = eventBuffer;
    }

    public void notifyOwner() {
        eventBuffer.handleCallback();
    }

}
