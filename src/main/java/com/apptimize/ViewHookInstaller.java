/*
 * Installs reflection-based hooks on Android view classes. The constructor first checks that a
 * required class can be loaded and reports CLASS_NOT_FOUND if it cannot. It then loads a fixed
 * list of class names from the given loader and, on each class found, registers a ChildViewHook on
 * a method that takes a ViewGroup and an int. registerView adds a ViewHook for each supported view
 * class, while listeners and indexes are kept for access through addListener and getIndex.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViewHookInstaller {

    static final String logTag;

    ViewHost host;
    EventBuffer eventBuffer;
    /**
     * Weak keys let an object be garbage collected without being removed from this map. getIndex
     * returns null for any object that is not present.
     */
    final Map<Object, Integer> viewIndexes = new WeakHashMap<Object, Integer>();
    /**
     * Copy-on-write lets listeners be added while another thread iterates over the list, without a
     * ConcurrentModificationException.
     */
    final List<UiListener> listeners = new CopyOnWriteArrayList<UiListener>();

    private boolean reported = false;
    private boolean loaded = false;

    private static final String[] strings;

    static {
        strings = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
        logTag = ViewHookInstaller.class.getSimpleName();
    }

    // XOR-decode with a five-value key; a one-character string is decoded before the bounds check
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        int length = chars.length;
        boolean decodeNext;
        if (length == 1)
            decodeNext = true;
        else
            decodeNext = false;
        while (true) {
            if (decodeNext) {
                chars[index] = (char) (chars[index] ^ (index % 5 == 0 ? 118 : (index % 5 == 1 ? 13 : (index % 5 == 2 ? 49 : (index % 5 == 3 ? 114 : 71)))));
                index += 1;
                decodeNext = false;
            } else {
                if (length <= index) {
                    break;
                }
                decodeNext = true;
            }
        }
        return new String(chars).intern();
    }

    private static void verifyDependency(Environment eventSink) {
        try {
            // Only whether the class can be loaded is tested. A missing class is reported through
            // the environment's error reporter instead of being thrown.
            Class.forName( strings[1] );
            Log2.info(logTag, strings[0]);
        } catch (ClassNotFoundException e) {
            eventSink.getErrorReporter().report(ErrorType.CLASS_NOT_FOUND);
        }
    }

    public ViewHookInstaller(final ViewHost host, ClassLoader classLoader, Environment errors) {
        this.host = host;
        this.eventBuffer = host.getEventBuffer();
        // The dependency check runs before hooking, and a failed check does not stop installHooks
        // from running.
        verifyDependency(errors);
        installHooks(classLoader);
    }

    public synchronized void registerView(View view) {
        if (isSupported(view)) {
            // Hooks are registered per view class, keyed by that class and one method name taken
            // from strings.
            HookRegistry.addCallbacksForName(view.getClass(), strings[6], new ViewHook(this));
        }
    }


    public static boolean isSupported(View view) {
        return ReflectionUtils.isInstanceOf(view, strings[2]);
    }

    private void installHooks(ClassLoader classLoader) {
        boolean guard = ViewHost.guard;
        // The loaded flag makes installation run at most once per instance.
        if (loaded) {
            return;
        }

        loaded = true;

        String[] classNames = {strings[8], strings[9], strings[10], strings[7]};

        for (String className : classNames) {
            try {
                // Classes that the loader lacks are skipped, and hooking continues with the
                // remaining names.
                Class<?> toHook = classLoader.loadClass(className);
                hookClass(toHook);
            } catch (ClassNotFoundException e) {
                // class not available in this app, skip it
            }
            if (guard) {
                break;
            }
        }
    }

    private void hookClass(Class<?> cls) {
        try {
            // A missing method is logged as a warning rather than thrown, and logOnce adds an
            // extra warning only the first time.
            HookRegistry.addCallbackIfAbsent(ReflectionUtils.findMethod(cls, strings[4], ViewGroup.class, int.class), new ChildViewHook(this));
        } catch (NoSuchMethodException e) {
            logOnce();
            Log2.warn(logTag, strings[3], e);
        }
    }

    public void addListener(UiListener uiListener) {
        listeners.add(uiListener);
    }

    public Integer getIndex(Object item) {
        return viewIndexes.get(item);
    }

    private void logOnce() {
        // The reported flag limits this extra warning to the first missing method seen by each
        // instance.
        if (!reported) {
            Log2.warn(logTag, strings[5]);
            reported = true;
        }
    }
}
