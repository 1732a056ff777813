/*
 * Builds the AppConfig used for targeting from the application context rather than the given one.
 */
package com.apptimize;

import android.content.Context;

/**
 * Reads this device's and app's properties for targeting.
 */
final class DeviceIdentity {
    private DeviceIdentity() {
    }

    static AppConfig get(Context context, Environment environment) {
        return new AppConfig(context.getApplicationContext());
    }
}
