/*
 * Sends the dashboard what the device shows and asks it for hosted images. handleActivity draws
 * the decor view and describes the views on the calling thread, then hands encoding and sending to
 * a single background thread. refresh only starts this when a session is ready, and the
 * dashboard's image replies come back through handleCommand to the image cache.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dashboard's view of the device: sends screenshots with the view tree of the current Activity,
 * asks for the images the dashboard hosts, and takes the dashboard's replies.
 * Without a dashboard connection (no dashboard session) it sends nothing.
 */
class ScreenshotSender {
    private final ViewTrackingManager manager;
    private final DashboardSession dashboardSession;
    private final ApptimizeCore settings;
    private final EventBuffer eventBuffer;
    /**
     * A single thread runs screenshot tasks one at a time, in submission order.
     */
    private final Executor background = Executors.newSingleThreadExecutor();
    /**
     * null until setState runs; org.json's put with a null value removes the key, so the message
     * then carries no "state".
     */
    private String state;

    ScreenshotSender(ViewTrackingManager manager, DashboardSession dashboardSession, ApptimizeCore settings, EventBuffer eventBuffer) {
        this.manager = manager;
        this.dashboardSession = dashboardSession;
        this.settings = settings;
        this.eventBuffer = eventBuffer;
    }

    void setState(String state) {
        this.state = state;
    }

    // Sends a new screenshot once the UI has settled.
    void refresh() {
        if (dashboardSession != null && dashboardSession.isReady()) {
            eventBuffer.post(new SchedulerTask(this, eventBuffer));
        }
    }

    // A reply of the dashboard: the image asked for with requestImage.
    void handleCommand(JSONObject command) {
        manager.imageCache.handleResponse(command);
    }

    void handleActivity(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = null;
        // A view not yet laid out has zero size, so no bitmap is made and the message goes out
        // without an image. ARGB_8888 uses 4 bytes per pixel: 1080x1920 takes about 8.3 MB.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
        }
        JSONArray views;
        try {
            views = manager.getViewsJson(activity);
        } catch (JSONException e) {
            Log2.warn(ViewTrackingManager.logTag, "cannot describe the views", e);
            // Without the view description nothing is sent, not even the bitmap.
            return;
        }
        background.execute(new ScreenshotTask(this, activity, bitmap, views));
    }

    void saveScreenshot(Activity activity, Bitmap bitmap, JSONArray views, boolean full) {
        if (dashboardSession == null) {
            return;
        }
        JSONObject message = new JSONObject();
        message.put("type", "screenshot");
        message.put("activity", activity.getClass().getName());
        message.put("state", state);
        message.put("full", full);
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect. NO_WRAP keeps the Base64
            // text on a single line.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            message.put("image", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        }
        message.put("views", views);
        dashboardSession.dispatchMessage(message);
    }

    void requestImage(URI uri) {
        if (dashboardSession == null) {
            return;
        }
        JSONObject message = new JSONObject();
        message.put("type", "image");
        message.put("uri", uri.toString());
        dashboardSession.dispatchMessage(message);
    }
}
