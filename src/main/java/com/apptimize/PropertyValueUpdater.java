/*
 * When run, reads one property's current value from a view and stores it in a node's values map,
 * keyed by that property. A failed read is logged as a warning under ViewNode.TAG with the
 * property's name appended, and the map is left as it was.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;

class PropertyValueUpdater implements Runnable {
    private static final String[] logMessages = {
            decode(""),
            decode(""),
    };

    final ViewProperty property;
    final View view;
    final ViewNode node;

    PropertyValueUpdater(ViewNode viewNode, ViewProperty property, View view) {
        this.node = viewNode;
        this.property = property;
        this.view = view;
    }

    // Reverses the XOR masking applied to the string literals of this class.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 112;
                    break;
                case 1:
                    mask = 36;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 127;
                    break;
                default:
                    mask = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        try {
            // getValue is evaluated before put, so after a JSONException or PropertyException
            // nothing is written and any earlier value for this property stays.
            this.node.values.put(this.property, this.property.getValue(this.view));
        }
        catch (JSONException ex) {
            // JSON errors use logMessages[1] and property errors use logMessages[0]; any other
            // exception propagates out of run.
            Log2.warn(ViewNode.TAG, logMessages[1] + this.property.getName(), ex);
        }
        catch (PropertyException ex) {
            Log2.warn(ViewNode.TAG, logMessages[0] + this.property.getName(), ex);
        }
    }
}
