/*
 * Caches one EventQueue per file path for the whole process, creating it on the first open.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Opens the library's stores. Each file is opened once per process, so a new setup gets the same store back.
 */
final class StorageFactory {
    /**
     * Entries are never removed, so a queue lives as long as the process.
     */
    private static final Map<String, EventQueue> opened = new HashMap<String, EventQueue>();

    private StorageFactory() {
    }

    /** The store for the key, in the app's files; its writes to the file run on the executor. */
    static synchronized EventQueue open(Context context, StorageKeys key, ExecutorService executor) {
        File file = new File(context.getFilesDir(), key.getFileName());
        EventQueue queue = opened.get(file.getPath());
        // Only the first open's executor is used; later calls get the cached queue whatever
        // executor they pass. The method is synchronized, so two threads opening at once share one
        // queue.
        if (queue == null) {
            queue = new EventQueue(file, executor);
            opened.put(file.getPath(), queue);
        }
        return queue;
    }
}
