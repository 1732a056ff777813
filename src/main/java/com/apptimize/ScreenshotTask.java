package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ScreenshotTask implements Runnable {
    final Activity activity;
    final ScreenshotSender activityTracker;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    ScreenshotTask(ScreenshotSender activityTracker, Activity activity, Bitmap shotBitmap, JSONArray views) {
        this.activityTracker = activityTracker;
        this.activity = activity;
        this.shotBitmap = shotBitmap;
        this.viewHierarchy = views;
    }

    @Override
    public void run() {
        this.activityTracker.saveScreenshot(this.activity, this.shotBitmap, this.viewHierarchy, false);
    }
}
