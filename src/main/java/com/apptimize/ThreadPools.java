/*
 * Creates the shared executors once, when the class is first used, plus an executor that posts
 * work to the main thread.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's shared threads.
 */
final class ThreadPools {
    /** General work: image loading, storage opening, enrollment requests. */
    static final ExecutorService DEFAULT = new ExecutorFactory().get();
    /** The write-behind of stored records, one at a time. */
    static final ExecutorService STORAGE = Executors.newSingleThreadExecutor();
    /** Event logging, one at a time. */
    static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
    /** Short blocking jobs (verification, saving, network fetches). */
    static final ExecutorService executor = Executors.newCachedThreadPool();
    /** Listener callbacks, one at a time and in order. */
    static final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();
    /** The app's main thread. */
    static final Executor main = new Executor() {
        @Override
        public void execute(Runnable task) {
            // A new Handler is made on the main looper for each call. The task always runs later
            // on the main thread, even when execute is called from that thread.
            new Handler(Looper.getMainLooper()).post(task);
        }
    };

    private ThreadPools() {
    }
}
