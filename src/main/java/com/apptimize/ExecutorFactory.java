/*
 * Creates a thread pool per call, sized one thread above the processor count.
 */
package com.apptimize;

import android.os.Build;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This will return a new instance of a ThreadPoolExecutor when get is called.
 */
final class ExecutorFactory implements Supplier<ThreadPoolExecutor> {
    @Override
    public ThreadPoolExecutor get() {
        final int NUM_THREADS = Runtime.getRuntime().availableProcessors();

        // Equal core and maximum sizes with an unbounded queue mean extra tasks queue rather than
        // add threads; 4 processors give 5 threads.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                NUM_THREADS + 1,
                NUM_THREADS + 1,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()
        );

        // Keep-alive only idles out core threads once core timeout is allowed, which is requested
        // only above SDK 8.
        if (Build.VERSION.SDK_INT > 8) {
            ExecutorUtils.allowCoreThreadTimeOut(executor, true);
        }

        return executor;
    }
}
