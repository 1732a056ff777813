/*
 * Gathers device and process facts for the SDK: whether the app counts as debuggable, a device
 * serial and the checks built on it, install and pairing identifiers, a device-info JSON object,
 * and which process the code runs in. A static initializer fills a shared string table before any
 * method runs, and the methods take their preference keys, log messages and comparison values from
 * it. Two results are memoized in static fields: the debuggable verdict, under the class lock, and
 * the device serial, which the real-device, emulator, special and known-device checks all read
 * through. Install-id verification blocks the caller until a task on the shared executor finishes,
 * then stores a positive result in the preference store. Process-name helpers ask the
 * PackageManager or ActivityManager and return an empty string or a fixed answer when the lookup
 * fails.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {
	/**
	 * Tag passed to every Log2 call in this class.
	 */
	public static final String logTag = DeviceUtils.class.getSimpleName();
	/**
	 * Tokens that must all appear in a signing certificate's split subject name for
	 * checkDebuggable to report true; built from three table entries at class load.
	 */
	private final static Set<String> signingCertTokens;

    /**
     * Shared table indexed by every method here; entries are read only, after the static block has
     * filled all 46 slots.
     */
    private static final String[] stringTable;
    static {
        // every table entry is stored XOR-encoded with a repeating five-value key
        stringTable = new String[46];
        // Each slot is decoded independently, so a slot's index has no effect on its key sequence.
        for (int index = 0; index < stringTable.length; index++) {
            char[] tempstring = "".toCharArray();
            for (int pos = 0; pos < tempstring.length; pos++) {
                int key;
                // The key cycles with the character position, not the slot: position 7 gives 7 % 5
                // = 2, so key 109.
                switch (pos % 5) {
                    case 0: key = 121; break;
                    case 1: key = 11; break;
                    case 2: key = 109; break;
                    case 3: key = 20; break;
                    default: key = 64; break;
                }
                tempstring[pos] = (char) (tempstring[pos] ^ key);
            }
            // Interned so equal table entries share one String instance.
            stringTable[index] = new String(tempstring).intern();
        }
        // Must run after the loop above, because it reads three filled slots.
        signingCertTokens = new HashSet<String>(Arrays.asList(stringTable[45], stringTable[43], stringTable[44]));
    }

    /**
     * Returns the stored install id, or registers a GuidPreferenceWriter when none is stored yet.
     */
    public static String loadInstallId(final Context context, final Environment eventSink) {
        final Context applicationContext = context.getApplicationContext();

        // Mutable holder so the callback can fill in the value
		final AtomicReference<String> guidWrapper = new AtomicReference<String>(null);

        // The application context is used so the preference lookup does not depend on which
        // component's context was passed in.
        guidWrapper.set(PreferenceStore.getInstance().getString(applicationContext, stringTable[6], null));

        if (guidWrapper.get() == null) {
            PreferenceStore.getInstance().registerCallback(applicationContext, new GuidPreferenceWriter(guidWrapper));
        }

        // Returns whatever the holder contains after registration, which is null unless the
        // callback has already filled it.
        return guidWrapper.get();
    }

    /**
     * True only when the calling thread's looper is the main looper; a thread without a looper
     * gets false.
     */
    public static boolean isMainThread() {
		return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Memoized verdict of checkDebuggable; null until the first call of isDebuggable.
     */
    private static Boolean debuggable = null;
    /**
     * Synchronized so only one caller computes the verdict; later calls return the cached value
     * even if they pass a different context or sink.
     */
    public static synchronized boolean isDebuggable(Context context, Environment eventSink) {
        if (debuggable == null) {
            debuggable = checkDebuggable(context, eventSink);
        }
        return debuggable;
    }

    /**
     * Returns true on the manifest flag or on a matching signing certificate; every lookup failure
     * yields false.
     */
    private static boolean checkDebuggable(Context context, Environment eventSink) {
        // does the manifest mark the application as debuggable?
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }

        // does the subject name of a signing certificate contain all required tokens?
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log2.info(logTag, stringTable[42], e);
            return false;
        }

        CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance(stringTable[39]);
        } catch (CertificateException e) {
            Log2.info(logTag, stringTable[41], e);
            return false;
        }

        // Each signature is parsed as an X.509 certificate; a signature that fails to parse is
        // logged and the next one is tried.
        for (Signature signature : packageInfo.signatures) {
            InputStream istr = null;
            X509Certificate x509Cert;
            try {
                istr = new ByteArrayInputStream(signature.toByteArray());
                x509Cert = (X509Certificate) certificateFactory.generateCertificate(istr);
                // The subject's distinguished name is split into pieces so that containsAll can
                // require every signing token among them.
                Set<String> certTokens = new HashSet<String>(Arrays.asList(x509Cert.getSubjectX500Principal().getName().split("")));
                if (certTokens.containsAll(signingCertTokens)) {
                    return true;
                }
                  // A non-matching certificate is reported only when the package flags mark the
                  // app debuggable and an event sink was given, so a null sink is accepted here.
                  if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && eventSink != null) { eventSink.getErrorReporter().report(ErrorType.DEBUG_CERTIFICATE,new CertIssuerMap(x509Cert)); }
            } catch (CertificateException e) {
                Log2.warn(logTag, stringTable[40], e);
            }
            // When Apptimize.controlFlag is set, the check stops after the first signature.
            if (Apptimize.controlFlag) return false;
        }

        return false;
    }

    /**
     * An explicit device name in the options wins; otherwise the model is joined with the first
     * six characters of the install id, so installId must have at least six characters.
     */
    public static String resolveDeviceName(ApptimizeOptions options, String installId) {
        String deviceUserValue = options.getDeviceName();
        if (deviceUserValue != null) { return deviceUserValue; }

        // Example: model "Pixel 7" and install id "a1b2c3d4" give "Pixel 7 a1b2c3".
        return Build.MODEL + " " + installId.substring(0, 6);
    }

    /**
     * Builds a flat JSON object from two fixed table entries, the OS release, the passed
     * debuggable flag and the app version name.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean debuggable) throws JSONException {
        JSONObject deviceInfo = new JSONObject();

        deviceInfo.put(stringTable[13], stringTable[12]);
        deviceInfo.put(stringTable[14], stringTable[15]);
        deviceInfo.put(stringTable[10], Build.VERSION.RELEASE);
        deviceInfo.put(stringTable[11], debuggable);

        // App version name, or a fallback value when it cannot be read
        deviceInfo.put(stringTable[16], getAppVersionName(context));

        return deviceInfo;
    }

    /**
     * Reads a JVM system property named by a table entry, with another table entry as the default,
     * so it never returns null.
     */
    public static String getSystemProperty() {
        return System.getProperty(stringTable[18], stringTable[19]);
    }

    /**
     * Memoized serial shared by all device checks; it is reset only by getDeviceSerial and read
     * without a lock.
     */
    private static String cachedSystemProperty = null;

    /**
     * Tries three sources in order: a static method found by reflection, the first output line of
     * an external command, and finally getSystemProperty.
     */
    public static String getDeviceSerial(Environment eventSink) {

        if (cachedSystemProperty != null) {
            return cachedSystemProperty;
        }

        try {
            Class<?> c = Class.forName(stringTable[37]);
            Method get = c.getMethod(stringTable[35], String.class);
            // The reflected method is static, hence the null receiver; if it returns null, this
            // call returns null and the cache stays empty, so the next call tries again.
            String serial = (String) get.invoke(null, stringTable[34]);
            cachedSystemProperty = serial;
            return cachedSystemProperty;
        } catch (ClassNotFoundException e) {
            // Each reflection failure is logged and falls through to the command fallback rather
            // than aborting.
            Log2.error(logTag, stringTable[31], e);
        } catch (NoSuchMethodException e) {
            Log2.error(logTag, stringTable[38], e);
        } catch (IllegalAccessException e) {
            Log2.debug(logTag, stringTable[33], e);
        } catch (InvocationTargetException e) {
            Log2.debug(logTag, stringTable[30], e);
        }

        try {
            Process process = Runtime.getRuntime().exec(stringTable[32]);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                // readLine returns null on empty output, which leaves the cache empty and leads to
                // the system-property fallback.
                cachedSystemProperty = reader.readLine();
            } finally {
                // Closing the reader and destroying the process happen even when readLine throws.
                reader.close();
                process.destroy();
            }
            if (cachedSystemProperty != null) {
                return cachedSystemProperty;
            }
        } catch(IOException e) {
            Log2.debug(logTag, stringTable[36], e);
            // Only this path dereferences eventSink, so a null sink is tolerated unless the
            // command fails with an IOException.
            eventSink.getErrorReporter().report(ErrorType.SERIAL_LOOKUP_FAILED);
        }

        // This last fallback always yields a non-null value, because getSystemProperty supplies a
        // default.
        cachedSystemProperty = getSystemProperty();
        return cachedSystemProperty;
    }

    /**
     * A device counts as real only when its serial has the expected prefix, is not the excluded
     * value, and isEmulator is false; both calls share the cached serial.
     */
    public static boolean isRealDevice(Environment eventSink) {
        String serial = getDeviceSerial(eventSink);
        return serial.startsWith(stringTable[8]) &&
                !serial.equals(stringTable[7]) &&
                !isEmulator(eventSink);
    }

    /**
     * Emulator when the serial equals one table entry or starts with another.
     */
    public static boolean isEmulator(Environment eventSink) {
        String serial = getDeviceSerial(eventSink);

        return serial.equals(stringTable[21]) ||
                serial.startsWith(stringTable[20]);
    }


    public static boolean isSpecialDevice(Environment eventSink) {

        return getDeviceSerial(eventSink).endsWith(stringTable[3]);
    }

    public static boolean isKnownDevice(Environment eventSink) {
        return getDeviceSerial(eventSink).equals(stringTable[17]);
    }

    /**
     * Builds the pairing info for this device. Below API level 14 it is returned with an empty guid.
     */
    public static PairingInfo createIdentity(Context context) {
        // The guid is set before the version check, so the early return and DeviceIdFactory both
        // start from the same guid value.
        PairingInfo pairing = new PairingInfo();

        pairing.setGuid("");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return pairing;
        }

        return DeviceIdFactory.populate(context, pairing);
    }

    /**
     * Returns true at once when a cached success is stored; otherwise checks the guid against the
     * install id and runs the network check, blocking until it finishes.
     */
    public static boolean verifyAndStore(Context context, String installIdPlusEpoch, PairingInfo pairing, NetworkClient networkClient, Environment eventSink) {
        // Read the cached verification result
        boolean alreadyVerified = PreferenceStore.getInstance().getBoolean(context, stringTable[28], false);

        // Check if the app has already been verified
        if (alreadyVerified) {
            Log2.verbose(logTag, stringTable[27]);
            return true;
        }

        String guid = pairing.getGuid();

        // The install id must end with the first 12 characters of the guid
        if ((guid.length() < 12) || (!installIdPlusEpoch.endsWith(guid.substring(0, 12)))) {
            return false;
        }

        final AtomicBoolean verified = new AtomicBoolean(false);
        final String capguid = guid;

        // The task receives the shared flag; only a true value in it after the task completes
        // counts as verified.
        Future<?> future = ThreadPools.executor.submit(new VerificationTask(capguid, networkClient, context, eventSink, verified));

        // Wait for the verification to finish
        try {
            future.get();
        } catch (InterruptedException e) {
            // The interrupt status is restored before wrapping, so callers up the stack can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }

        // Cache the result if the app has been verified
        if (verified.get()) {
            // Only success is persisted, so a failed check is retried on the next call.
            PreferenceStore.getInstance().putBoolean(context, stringTable[26], true);
            return true;
        }

        Log2.info(logTag, stringTable[25] + capguid);
        return false;
    }

    public static boolean isMainProcess(Context context) {
        try {
            // Compares the package's declared process name with the running one; if the current
            // name cannot be found it is the empty string, so the result is false.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.processName.equals(getCurrentProcessName(context));
        } catch (PackageManager.NameNotFoundException e) {
            Log2.error(logTag, stringTable[29]);
            return false;
        }
    }

    /**
     * Scans the declared activities for one whose process differs from the application's; a lookup
     * failure is treated as true.
     */
    public static boolean hasOtherProcessActivity(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

            for (ActivityInfo info : packageInfo.activities) {
                if (!info.processName.equals(packageInfo.applicationInfo.processName)) {
                    // With Apptimize.controlFlag set, only the first activity is examined.
                    return true;
                }if(Apptimize.controlFlag)break;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log2.error(logTag, stringTable[9]);
            return true;
        }

        return false;
    }

    /**
     * Whether this process is not the app's main one: its name (from the running processes, the ActivityManager
     * got by class) differs from the application's process name. Unknown counts as the main process.
     */
    public static boolean isSecondaryProcess(Context context) {
        // A missing application process name falls back to the package name, the default process
        // name on Android.
        String mainProcess = context.getApplicationInfo().processName;
        if (mainProcess == null) {
            mainProcess = context.getPackageName();
        }
        // getSystemService by class requires API level 23 or higher.
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processList = manager == null ? null : manager.getRunningAppProcesses();
        if (processList != null) {
            for (ActivityManager.RunningAppProcessInfo process : processList) {
                if (process.pid == android.os.Process.myPid()) {
                    return !mainProcess.equals(process.processName);
                }
            }
        }
        return false;
    }

    /** The id of this device's Android build, which the error gate's stored id sets are matched against. */
    public static String getBuildId() {
        return Build.ID;
    }

    /**
     * Finds the running process whose pid matches this one; returns the empty string when the list
     * is unavailable or no entry matches.
     */
    public static String getCurrentProcessName(Context context) {
        // The service name comes from the string table, and the result is cast to ActivityManager,
        // so the entry must name the activity service.
        ActivityManager manager = (ActivityManager) context.getSystemService(stringTable[24]);
        List<ActivityManager.RunningAppProcessInfo> processList = manager.getRunningAppProcesses();

        if (processList == null) {
            Log2.debug(logTag, stringTable[22]);
            return "";
        }

        for (ActivityManager.RunningAppProcessInfo process : processList) {
            if (process.pid == android.os.Process.myPid()) {
                return process.processName;
            }if(Apptimize.controlFlag)break;
        }

        Log2.debug(logTag, stringTable[23]);
        return "";
    }

    /**
     * Looks up the declared service by its exact class name and returns its process name; an
     * unknown service or package yields the empty string.
     */
    public static String getServiceProcessName(Context context, String serviceClassName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo != null) {
                if (packageInfo.services != null) {
                    for (ServiceInfo serviceInfo : packageInfo.services) {
                        if (serviceInfo.name != null && serviceInfo.name.equals(serviceClassName)) {
                            // With Apptimize.controlFlag set, only the first service entry is
                            // compared.
                            return serviceInfo.processName;
                        }if(Apptimize.controlFlag)break;
                    }
                }
            }

            Log2.debug(logTag, stringTable[2] + serviceClassName + stringTable[1]);
            return "";
        } catch (PackageManager.NameNotFoundException e) {
            Log2.error(logTag, stringTable[0]);
            return "";
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null when the manifest does not declare it; only a missing
            // package produces the table fallback.
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log2.debug(logTag, stringTable[5], e);
            return stringTable[4];
        }
    }

    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        // Only the first letter is capitalized: manufacturer "samsung" with model "SM-G991B" gives
        // "Samsung SM-G991B".
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }

        String model = Build.MODEL;

        return manufacturer + " " + model;
    }

    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * A null activity counts as not enabled.
     */
    public static boolean isExplicitlyEnabled(Activity activity) {
        if (activity == null) {
            return false;
        }

        // Checks the activity's runtime class; the annotation is found only if it has runtime
        // retention, and on a superclass only if it is declared inheritable.
        boolean isExplicitlyEnabled = activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);

        return isExplicitlyEnabled;
    }
}
