/*
 * getOffset gives the position of a view's parent in the window, and describe builds a JSONObject
 * with the view's shown flag and its alpha.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;

import org.json.JSONObject;

/**
 * Where a view sits in its window, and its state for the dashboard.
 */
final class ViewUtils {
    private ViewUtils() {
    }

    // The offset in the window of the view's parent, to which the view's left and top are relative.
    static Point getOffset(View view) {
        int[] location = new int[2];
        // Without a View parent the array stays zero, so the offset is (0,0).
        if (view.getParent() instanceof View) {
            ((View) view.getParent()).getLocationInWindow(location);
        }
        return new Point(location[0], location[1]);
    }

    static Object describe(View view) {
        JSONObject json = new JSONObject();
        json.put("shown", view.isShown());
        // Widened to double, the number form that JSONObject.put takes.
        json.put("alpha", (double) view.getAlpha());
        return json;
    }
}
