/*
 * Locates marker files under flag_files in the app cache directory and reads them through a
 * FlagFileReader run on the calling thread. The two read methods differ only in the flag they pass
 * to the reader.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Marker files in the app's cache directory that tell the next launch how the last one went: each is read once
 * (its time and contents) and removed; the fallback marker is then made anew.
 */
class FlagFiles {
    static final String TAG = FlagFiles.class.getSimpleName();

    static File getDirectory(Context context) {
        return new File(context.getCacheDir(), "flag_files");
    }

    static File getCacheFile(Context context, String name) {
        File file = new File(getDirectory(context), name);
        // Creates the flag_files directory on demand, so the returned file can be written without
        // a separate directory check.
        file.getParentFile().mkdirs();
        return file;
    }

    static CacheEntry readEntry(Context context, Environment config, String key) {
        AtomicReference<CacheEntry> entry = new AtomicReference<CacheEntry>();
        // run is called directly, not scheduled, so the entry is set, or left null, before get
        // returns it.
        new FlagFileReader(context, key, entry, false).run();
        return entry.get();
    }

    static CacheEntry readFallbackEntry(Context context, Environment config, String key) {
        AtomicReference<CacheEntry> entry = new AtomicReference<CacheEntry>();
        new FlagFileReader(context, key, entry, true).run();
        return entry.get();
    }
}
