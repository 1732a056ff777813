/*
 * Pairs an environment with an Android handler, so later timed work can reach both through one
 * object; neither field is ever reassigned.
 */
package com.apptimize;

import android.os.Handler;

/**
 * Holds the environment and the handler the library's timed work runs on, once setup is done.
 */
final class ConfigMonitor {
    final Environment environment;
    final Handler handler;

    ConfigMonitor(Environment environment, Handler handler) {
        this.environment = environment;
        this.handler = handler;
    }
}
