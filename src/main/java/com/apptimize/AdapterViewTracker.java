/*
 * Intercepts adapter assignment and layout passes on Android adapter views and keeps listener
 * lists per adapter. The constructor registers an AdapterSetHook on each supported view type's
 * adapter setter, then installHooks attaches a LayoutMethodHook to several ListView, GridView and
 * Gallery methods through HookRegistry, every hook receiving this tracker. registerListener files
 * listeners under the adapter a view currently holds.
 */
package com.apptimize;

import android.os.Build;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AdapterViewTracker {
    static final String tag = AdapterViewTracker.class.getSimpleName();
    ViewHost host;
    EventBuffer helper;
    private Environment config;

    public AdapterViewTracker(ViewHost host, Environment config) {
        this.host = host;
        helper = host.getEventBuffer();
        this.config = config;

        // The generic list and adapter view types are hooked only from SDK 11; the concrete view
        // classes on every level.
        if (Build.VERSION.SDK_INT >= 11) {
            hookAdapterSetter(AdapterTypes.listAdapterViewType, ListAdapter.class);
        }
        hookAdapterSetter(ListView.class, ListAdapter.class);
        hookAdapterSetter(GridView.class, ListAdapter.class);
        hookAdapterSetter(AbsSpinner.class, SpinnerAdapter.class);
        if (Build.VERSION.SDK_INT >= 11) {
            hookAdapterSetter(AdapterTypes.adapterViewType, Adapter.class);
        }

        installHooks();
    }

    /**
     * getDeclaredMethod finds only methods declared on that exact class, of any visibility. All
     * lookups share one try block, so the first missing method skips every registration after it,
     * while those already added stay.
     */
    private void installHooks() {
        try {
            HookRegistry.addCallback(
                    ListView.class.getDeclaredMethod(strings[5], int.class,
                            int.class), new LayoutMethodHook(this, null));
            HookRegistry.addCallback(
                    ListView.class.getDeclaredMethod(
                            strings[10], int.class, int.class), new LayoutMethodHook(this, null));
            HookRegistry.addCallback(
                    ListView.class.getDeclaredMethod(
                            strings[7], int.class, int.class), new LayoutMethodHook(this, null));
            HookRegistry.addCallback(
                    ListView.class.getDeclaredMethod(strings[6], int.class, int.class), new LayoutMethodHook(this, null));
            HookRegistry.addCallback(
                    GridView.class.getDeclaredMethod(
                            strings[3], int.class, int.class), new LayoutMethodHook(this, null));
            HookRegistry.addCallback(
                    GridView.class.getDeclaredMethod(
                            strings[9], int.class, int.class), new LayoutMethodHook(this, null));
            HookRegistry.addCallback(
                    GridView.class.getDeclaredMethod(strings[8], int.class, int.class), new LayoutMethodHook(this, null));
            HookRegistry.addCallback(Gallery.class.getDeclaredMethod(strings[2]),
                    new LayoutMethodHook(this, null));
            HookRegistry.addCallback(Gallery.class.getDeclaredMethod(strings[11]),
                    new LayoutMethodHook(this, null));
        } catch (NoSuchMethodException e) {
            // Reported and logged rather than thrown, so construction still completes.
            config.getErrorReporter().report(ErrorType.HOOK_METHOD_MISSING, e);
            Log2.warn(tag, strings[4], e);
        }
    }

    /**
     * getMethod finds public methods including inherited ones, so each view class gets the setter
     * from its AdapterView ancestry. Each call has its own catch, so one missing setter is only
     * logged and the other setters still register.
     */
    public <T extends Adapter> void hookAdapterSetter(
            Class<? extends AdapterView<T>> adapterViewClass,
            Class<T> adapterClass
    ) {
        try {
            HookRegistry.addCallback(adapterViewClass.getMethod(strings[0],
                    adapterClass), new AdapterSetHook(this));
        } catch (NoSuchMethodException e) {
            Log2.warn(tag, strings[1], e);
        }
    }

    /**
     * Keyed by the adapter held at call time, not by the view: a view without an adapter registers
     * nothing, and a later adapter swap leaves the listener under the old adapter. Duplicate
     * listeners are kept.
     */
    public synchronized void registerListener(AdapterView adapterView, AdapterListener listener) {
        Adapter adapter = adapterView.getAdapter();
        if (adapter == null) {
            return;
        }

        List<AdapterListener> listenerList = listenersByAdapter.get(adapter);
        if (listenerList == null) {
            listenerList = new ArrayList<>();
            listenersByAdapter.put(adapter, listenerList);
        }

        listenerList.add(listener);
    }

    /**
     * Weak keys let an entry go once its adapter is otherwise unreachable; only the synchronized
     * registerListener touches this map.
     */
    private final Map<Adapter, List<AdapterListener>> listenersByAdapter =
            new WeakHashMap<>();


    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        // Every character is XORed with one of five keys chosen by its index modulo 5, and each
        // result is interned.
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 5) {
                    case 0:
                        key = 57;
                        break;
                    case 1:
                        key = 82;
                        break;
                    case 2:
                        key = 101;
                        break;
                    case 3:
                        key = 48;
                        break;
                    default:
                        key = 100;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            strings[i] = new String(chars).intern();
        }
    }
}
