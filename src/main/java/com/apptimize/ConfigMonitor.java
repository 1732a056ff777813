package com.apptimize;

import android.os.Handler;

/**
 * Holds the environment and the handler the library's timed work runs on, once setup is done.
 */
final class ConfigMonitor {
    final AppConfig2 environment;
    final Handler handler;

    ConfigMonitor(AppConfig2 environment, Handler handler) {
        this.environment = environment;
        this.handler = handler;
    }
}
