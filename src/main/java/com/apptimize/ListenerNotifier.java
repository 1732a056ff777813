package com.apptimize;

import java.util.Iterator;

class ListenerNotifier implements Runnable {
    final ChangeDispatcher parent;

    ListenerNotifier(ChangeDispatcher parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        int flag = RuntimeFlags.flag;
        Iterator it = this.parent.owner.listeners.iterator();
        while (it.hasNext()) {
            ((ChangeListener) it.next()).onChange();
            if (flag != 0) {
                break;
            }
        }
    }
}
