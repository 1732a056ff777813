/*
 * Keeps a static map from each Method to the hooks registered for it, filled by the add methods
 * under the class lock. The query side, resolve and invokeHook, never consults that map.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the method-hooking engine, which cannot exist on this host: nothing here hooks a method.
 * isRunning() is false, the callbacks handed in are kept and never fired, and invokeHook passes the
 * return value through unchanged.
 */
final class HookRegistry {
    /**
     * Shared across the whole process and not thread-safe on its own, so every access goes through
     * the synchronized static methods.
     */
    private static final Map<Method, List<MethodHook>> callbacks = new HashMap<Method, List<MethodHook>>();

    private HookRegistry() {
    }

    static boolean isRunning() {
        return false;
    }

    /**
     * Creates and stores an empty list on first use, so callers can add without a null check. It
     * is unsynchronized and relies on its callers holding the class lock.
     */
    private static List<MethodHook> hooksOf(Method method) {
        List<MethodHook> hooks = callbacks.get(method);
        if (hooks == null) {
            hooks = new ArrayList<MethodHook>();
            callbacks.put(method, hooks);
        }
        return hooks;
    }

    static synchronized void addCallback(Method method, MethodHook hook) {
        hooksOf(method).add(hook);
    }

    static synchronized void addCallbackIfAbsent(Method method, MethodHook hook) {
        List<MethodHook> hooks = hooksOf(method);
        // Adds only when the method has no hook at all, so a second, different hook is refused as
        // well.
        if (hooks.isEmpty()) {
            hooks.add(hook);
        }
    }

    static synchronized void addCallbacksForName(Class<?> cls, String name, MethodHook hook) {
        // getMethods covers public methods, inherited ones included, so every public overload with
        // that name gets the same hook.
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(name)) {
                hooksOf(method).add(hook);
            }
        }
    }

    // No hooked call ever arrives here: the method index resolves to nothing.
    static Method resolve(Long methodIndex) {
        return null;
    }

    static Object invokeHook(Object after, Method resolved, Object returnValue, Object pack, Object that, Object method, Object args, Object weight) {
        return returnValue;
    }
}
