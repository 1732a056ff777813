/*
 * Reads the environment set by setup without a check, so binding assumes setup has already run in
 * this process.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The library's bound service: it hands the other processes the Messenger of this process's hub.
 */
public class ApptimizeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return Apptimize.environment.getThreads().getMessenger().getBinder();
    }
}
