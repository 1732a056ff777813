/*
 * Forwards one flag to a thread pool's core-thread timeout setting; true lets idle core threads
 * end.
 */
package com.apptimize;

import java.util.concurrent.ThreadPoolExecutor;

final class ExecutorUtils {
    // ThreadPoolExecutor.allowCoreThreadTimeOut is API 9: callers check the level first.
    static void allowCoreThreadTimeOut(ThreadPoolExecutor executor, boolean value) {
        executor.allowCoreThreadTimeOut(value);
    }
}
