/*
 * Keeps the event buffer and environment it is given, plus a list of WindowListener objects. The
 * copy-on-write list lets listeners be added while another thread iterates it, since each add
 * copies the array.
 */
package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Would report the popup and dialog windows that appear and go. Seeing those windows takes a hook into the
 * window manager, which this host lacks, so nothing is ever reported: only Activity windows are tracked.
 */
class WindowMonitor {
    final EventBuffer eventBuffer;
    final Environment environment;
    final List<WindowListener> listeners = new CopyOnWriteArrayList<WindowListener>();

    WindowMonitor(EventBuffer eventBuffer, Environment environment) {
        this.eventBuffer = eventBuffer;
        this.environment = environment;
    }

    void addListener(WindowListener listener) {
        listeners.add(listener);
    }
}
