/*
 * Runnable that passes an activity, a captured bitmap and its view-hierarchy JSON to the sender's
 * saveScreenshot with false as the last argument, so the save happens on whatever thread runs it.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ScreenshotTask implements Runnable {
    final Activity activity;
    final ScreenshotSender sender;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    ScreenshotTask(ScreenshotSender sender, Activity activity, Bitmap shotBitmap, JSONArray views) {
        this.sender = sender;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = views;
    }

    @Override
    public void run() {
        this.sender.saveScreenshot(this.activity, this.shotBitmap, this.viewHierarchy, false);
    }
}
