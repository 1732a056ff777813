/*
 * Collects name-to-method entries for one owner, then builds an EventChannel that registers itself
 * with the given core.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds an {@link EventChannel}: the owner and the methods its named operations call.
 */
public class EventChannelBuilder {
    private final Object owner;
    private final Map<String, Method> methods = new HashMap<>();

    public EventChannelBuilder(Object owner) {
        this.owner = owner;
    }

    public EventChannelBuilder on(String name, Method method) {
        // Made accessible so that EventChannel can invoke non-public methods; a repeated name
        // replaces the earlier method.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    public EventChannel build(ApptimizeCore core) {
        return new EventChannel(owner, methods, core);
    }
}
