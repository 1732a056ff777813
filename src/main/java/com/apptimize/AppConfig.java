/*
 * Captures six device and app properties once, at construction. The public constructor reads them
 * from the build info, the package manager, the default locale and the default time zone, while
 * the package constructor takes them as given. Every query goes through getValues, which builds a
 * fresh map on each call and leaves out null properties, so hasAttribute and getAttribute always
 * agree on which keys exist.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The device and app properties: targeting conditions check them, and they are copied into the CONFIG
 * attribute scope. Read from Android once, when built.
 */
public class AppConfig {
    static final String OS_VERSION = "osVersion";
    static final String MODEL = "model";
    static final String OS_NAME = "osName";
    static final String APP_VERSION = "appVersion";
    static final String LOCALE = "locale";
    static final String TIME_ZONE = "timeZone";

    private final String osVersion;
    private final String model;
    private final String osName;
    private final String appVersion;
    private final String locale;
    private final String timeZone;

    public AppConfig(Context context) {
        // Locale.toString gives values such as en_US; the time zone is its ID, e.g. Europe/Paris.
        this(Build.VERSION.RELEASE, Build.MODEL, "Android", readAppVersion(context),
                Locale.getDefault().toString(), TimeZone.getDefault().getID());
    }

    /**
     * Takes every value directly, without Android; any null argument is simply absent from
     * getValues.
     */
    AppConfig(String osVersion, String model, String osName, String appVersion, String locale, String timeZone) {
        this.osVersion = osVersion;
        this.model = model;
        this.osName = osName;
        this.appVersion = appVersion;
        this.locale = locale;
        this.timeZone = timeZone;
    }

    /**
     * Null when the package is not found, which drops appVersion from getValues; a null
     * versionName has the same effect.
     */
    private static String readAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The properties by name; a property that could not be read is left out. */
    public Map<String, Object> getValues() {
        Map<String, Object> values = new HashMap<String, Object>();
        putIfSet(values, OS_VERSION, osVersion);
        putIfSet(values, MODEL, model);
        putIfSet(values, OS_NAME, osName);
        putIfSet(values, APP_VERSION, appVersion);
        putIfSet(values, LOCALE, locale);
        putIfSet(values, TIME_ZONE, timeZone);
        return values;
    }

    private static void putIfSet(Map<String, Object> values, String key, Object value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    public boolean hasAttribute(String key) {
        // Builds the whole map on each call; a property read as null answers false.
        return getValues().containsKey(key);
    }

    public Object getAttribute(String key) {
        return getValues().get(key);
    }

    /** Whether the property holds a dotted version number. */
    static boolean isVersion(String key) {
        // True only for osVersion and appVersion; every other key answers false.
        return OS_VERSION.equals(key) || APP_VERSION.equals(key);
    }
}
