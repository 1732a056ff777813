/*
 * A Runnable that holds a pairing guid, a network client, a context, an environment and a shared
 * flag; run only writes one info log line.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Would ask the server whether the pairing guid belongs to this app. No verification endpoint is named anywhere
 * in the library, so nothing is asked and {@code verified} stays false: the device is not paired this way.
 */
class VerificationTask implements Runnable {
    private static final String TAG = VerificationTask.class.getSimpleName();
    final String guid;
    final NetworkClient networkClient;
    final Context context;
    final Environment config;
    /**
     * The flag is shared with the creator of the task; run never sets it, so readers see whatever
     * value it held before.
     */
    final AtomicBoolean verified;

    VerificationTask(String guid, NetworkClient networkClient, Context context, Environment config, AtomicBoolean verified) {
        this.guid = guid;
        this.networkClient = networkClient;
        this.context = context;
        this.config = config;
        this.verified = verified;
    }

    @Override
    public void run() {
        Log2.info(TAG, "no verification endpoint: pairing guid not verified");
    }
}
