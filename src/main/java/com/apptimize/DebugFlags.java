/*
 * Static switches that other classes read at run time. Every field is public and mutable, so any
 * code can change them, and each starts at its production value.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Switches for the library's developers. The defaults mean production.
 */
public class DebugFlags {
    /** Checks that values are serializable (CodecUtil). */
    public static boolean enabled = false;
    /** Checks the call stacks of view changes (ViewNode). */
    public static boolean checkCallStacks = false;
    /** The dashboard's WebSocket URL, e.g. "ws://127.0.0.1:port/"; null keeps the built-in one. */
    public static String serverUrl = null;
    /** Use {@link #customConfig} for the server endpoints. */
    public static boolean customConfigEnabled = false;
    /** Custom server endpoints (see ConfigStore). */
    public static JSONObject customConfig = null;
    /** Turns developer mode (the dashboard link) off. */
    public static boolean developerModeDisabled = false;

    /** No custom config was set: an empty one, which keeps the built-in endpoints. */
    public static void loadCustomConfig() {
        // Replaces any previous custom config with an empty object, so a ConfigStore built from it
        // gets an empty metadata URL.
        customConfig = new JSONObject();
    }
}
