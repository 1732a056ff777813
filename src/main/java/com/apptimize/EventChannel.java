/*
 * Binds an owner object and its named methods into one channel, registered with the core under an
 * id. fire records the checksum and sends the call through the core; computeCsv is the receiving
 * side, which calls the named method by reflection and answers with the owner's checksum.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Relays an owner's named operations to the same owner in the app's other processes. It is registered in the
 * core under its id; the core brings each fired operation to the peers, which apply it by {@link #computeCsv}.
 * In one process nobody hears it, and it only records the checksum.
 */
public class EventChannel implements ValueListener {
    private static final String TAG = EventChannel.class.getSimpleName();

    private final Object owner;
    private final Map<String, Method> methods;
    private final ApptimizeCore core;
    private final String id;
    private final Handle handle = new Handle() {
        @Override
        public void done() {
        }
    };
    private volatile long checksum;

    EventChannel(Object owner, Map<String, Method> methods, ApptimizeCore core) {
        this.owner = owner;
        this.methods = methods;
        this.core = core;
        // The id is the owner's class name followed by the map's key set, for example Foo[add,
        // remove], so two channels with the same class and the same names share an id.
        this.id = owner.getClass().getName() + methods.keySet();
        core.registerListener(id, this);
    }

    /** Sends the operation, with the owner's checksum after it, to the other processes. */
    public void fire(String name, long checksum, Object[] args) {
        this.checksum = checksum;
        core.trackEvent(id, name, checksum, args);
    }

    long getChecksum() {
        return checksum;
    }

    @Override
    public long computeCsv(String name, Object[] args) {
        Method method = methods.get(name);
        if (method == null) {
            Log2.warn(TAG, "no operation " + StringUtils.quote(name) + " on " + id);
            // An unknown name changes nothing and answers with the last checksum.
            return checksum;
        }
        try {
            method.invoke(owner, args);
        } catch (IllegalAccessException e) {
            Log2.error(TAG, "cannot call " + method, e);
        } catch (InvocationTargetException e) {
            Log2.error(TAG, "failed: " + method, e.getCause());
        }
        // A failed call is only logged, so a checksum is still returned; owners that are not a
        // TimedAction answer with the checksum from the last fire.
        if (owner instanceof TimedAction) {
            checksum = ((TimedAction) owner).getChecksum();
        }
        return checksum;
    }

    @Override
    public Handle getHandle() {
        return handle;
    }
}
