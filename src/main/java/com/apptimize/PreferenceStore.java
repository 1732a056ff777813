/*
 * Process-wide store for boolean, long and string preferences, kept in a SharedPreferences file
 * whose name includes the package name. Every read and write runs as a task under a storage lock,
 * which is a no-op until initStorage makes it file-backed. Reads seed an AtomicReference with the
 * default and return whatever the task leaves in it. Writes wrap a PrefsEditor and go through
 * registerCallback, which runs it under the same lock. getInstance returns null until init has
 * been called.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class PreferenceStore {
    private static final String TAG;
    private static PreferenceStore instance;
    private static final String[] keys;
    private Environment config = null;
    private StorageLock storage;

    /**
     * Only the first call creates the instance, and later calls keep it and ignore their config.
     */
    public static void init(Environment config) {
        if (instance == null) {
            instance = new PreferenceStore(config);
        }
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    private PreferenceStore(Environment config) {
        this.config = config;
        this.storage = new NoOpStorageLock();
    }

    SharedPreferences getPreferences(Context context) {
        int mode = 0;
        // From API level 11 the mode gains the bits in PrefsMode.flag, and below that the file is
        // opened with mode 0.
        if (Build.VERSION.SDK_INT >= 11) {
            mode |= PrefsMode.flag;
        }
        return context.getSharedPreferences(keys[0] + context.getPackageName(), mode);
    }

    /**
     * Synchronized on the instance, so calls from threads in this process are serialized on top of
     * the storage lock.
     */
    public synchronized boolean getBoolean(Context context, String key, boolean defaultValue) {
        Context usingAppContext;
        usingAppContext = context.getApplicationContext();
        // If locking fails, runIo swallows the IOException, and the caller gets the default that
        // seeds this reference.
        AtomicReference<Boolean> r = new AtomicReference<>(defaultValue);
        runIo(new GetBooleanTask(this, r, usingAppContext, key, defaultValue));
        return r.get();
    }

    public synchronized void putBoolean(Context context, String key, boolean value) {
        registerCallback(context.getApplicationContext(), new PutBooleanTask(this, key, value));
    }

    public synchronized long getLong(Context context, String key, long defaultValue) {
        Context usingAppContext;
        usingAppContext = context.getApplicationContext();
        AtomicReference<Long> r = new AtomicReference<>(defaultValue);
        runIo(new GetLongTask(this, r, usingAppContext, key, defaultValue));
        return r.get();
    }

    public synchronized void putLong(Context context, String key, long value) {
        registerCallback(context.getApplicationContext(), new PutLongTask(this, key, value));
    }

    public synchronized String getString(Context context, String key, String defaultValue) {
        Context usingAppContext;
        usingAppContext = context.getApplicationContext();
        AtomicReference<String> r = new AtomicReference<>(defaultValue);
        runIo(new GetStringTask(this, r, usingAppContext, key, defaultValue));
        return r.get();
    }

    public synchronized void putString(Context context, String key, String value) {
        registerCallback(context.getApplicationContext(), new StringPrefWriter(this, key, value));
    }

    /**
     * All writes, including clear, pass through here, so they take the same lock as reads.
     */
    public synchronized void registerCallback(Context context, PrefsEditor editor) {
        runIo(new RegisterCallbackTask(this, context.getApplicationContext(), editor));
    }

    public synchronized void clear(Context context) {
        registerCallback(context.getApplicationContext(), new ClearTask(this));
    }

    public void initStorage(Context context) {
        this.storage = new FileStorageLock(new File(context.getFilesDir(), keys[1]));
    }

    /**
     * An IOException from lock or unlock is logged and dropped, so callers get no signal, and
     * reads fall back to their default.
     */
    private void runIo(Runnable runnable) {
        try {
            this.storage.lock();
            try {
                runnable.run();
            } finally {
                this.storage.unlock();
            }
        } catch (IOException e) {
            Log2.warn(TAG, keys[2], e);
        }
    }

    static {
        // String constants are stored XOR-encoded and decoded once at class load.
        String[] strings = {"", "", ""};
        for (int n = 0; n < strings.length; n++) {
            char[] chars = strings[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 60;
                        break;
                    case 1:
                        key = 90;
                        break;
                    case 2:
                        key = 21;
                        break;
                    case 3:
                        key = 57;
                        break;
                    default:
                        key = 13;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
        keys = strings;
        TAG = PreferenceStore.class.getSimpleName();
        instance = null;
    }
}
