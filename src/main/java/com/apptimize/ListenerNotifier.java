/*
 * Calls onChange on each listener of the parent hook's owner, or on only the first one when
 * EventBuffer.guard is nonzero.
 */
package com.apptimize;

import java.util.Iterator;

class ListenerNotifier implements Runnable {
    final ViewHook parent;

    ListenerNotifier(ViewHook parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        int flag = EventBuffer.guard;
        Iterator it = this.parent.owner.listeners.iterator();
        while (it.hasNext()) {
            ((UiListener) it.next()).onChange();
            if (flag != 0) {
                break;
            }
        }
    }
}
