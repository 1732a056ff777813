/*
 * Keeps per-device logging and error-caching state across app starts, using a cache file in the
 * app's cache directory, entries read through FlagFiles, and string sets kept in PreferenceStore.
 * The constructor does all recovery: it resolves the process name when multiprocess collection is
 * on, reads the cached and fallback entries and the cache file, derives a reason in sessionId, and
 * checks the build id against the stored blocked and override sets. Afterwards applyServerConfig
 * updates the stored sets from a server config, logMessage forwards messages while enabled, and
 * flushPending reports what the constructor recovered. The enabled and overridden flags are
 * changed under the object lock.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storage to persistently track config caching preferences.
 */
public class ConfigCache
{
    /**
     * Filled once by the static block below; each call site uses a fixed index, so reordering the
     * array changes which text every site gets.
     */
    private static final String[] STRINGS;

    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /**
     * Null when this process does no cache work; every method that touches the file checks for
     * that first.
     */
    private final File cacheFile;
    private final Context appContext;
    /**
     * Only used to pick the prefix in logMessage.
     */
    private final boolean primaryProcess;

    /**
     * Stays empty unless the multiprocess lookup finds this pid; it feeds the cache file name and
     * both entry keys.
     */
    private String processName = "";
    /**
     * Cleared by flushPending once it has been reported, so a second flush does not report it
     * again.
     */
    CacheEntry snapshot = null;
    CacheEntry fallbackSnapshot = null;

    /**
     * Reason read from the cache file or derived from the cached entries.
     * null when there is none.
     */
    private String sessionId = null;

    /**
     * Whether this device id is in the stored blocked set.
     */
    private final boolean blocked;

    /**
     * Whether logMessage passes messages on.
     */
    private boolean enabled = false;

    /**
     * Whether this device id is in the stored override set.
     */
    private boolean overridden = false;

    private static final String TAG = ConfigCache.class.getSimpleName();

    //Ctor recovers caches from the file system
    public ConfigCache(Context context, Environment eventSink,
                       boolean multiprocessCollectionEnabled,
                       boolean primaryProcess)
    {
        // Read once so the whole constructor follows a single value of the control flag.
        boolean flag = Apptimize.controlFlag;
        appContext = context.getApplicationContext();
        this.primaryProcess = primaryProcess;

        // Secondary processes without multiprocess collection skip all recovery and take the else
        // branch.
        if (primaryProcess || multiprocessCollectionEnabled)
        {
            if (multiprocessCollectionEnabled)
            {
                try
                {
                    int procID = Process.myPid();
                    ActivityManager manager = (ActivityManager)context.getSystemService(STRINGS[6]);
                    // With the flag clear the loop stops at the entry whose pid matches; with it
                    // set only the first entry is examined, and a match there also bumps
                    // Log2.counter.
                    for (RunningAppProcessInfo procInfo : manager.getRunningAppProcesses())
                    {
                        if (procInfo.pid == procID)
                        {
                            processName = procInfo.processName;
                            if (!flag)
                            {
                                break;
                            }
                            ++Log2.counter;
                        }
                        if (flag)
                        {
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    // the process name stays empty when it cannot be looked up
                }
            }

            // Must follow the process-name lookup, because cacheKey, fallbackKey and cacheFileName
            // all depend on processName.
            snapshot = FlagFiles.readEntry(context, eventSink, cacheKey());
            if (snapshot != null)
            {
                Log2.debug(TAG, STRINGS[10] + snapshot.getTimestamp().getTime() + " " + snapshot.getTimestamp() + STRINGS[3] + snapshot.getMessage());
            }

            fallbackSnapshot = FlagFiles.readFallbackEntry(context, eventSink, fallbackKey());
            if (fallbackSnapshot != null)
            {
                Log2.debug(TAG, STRINGS[12] + fallbackSnapshot.getTimestamp().getTime() + " " + fallbackSnapshot.getTimestamp());
            }

            cacheFile = new File(context.getCacheDir(), cacheFileName());
            // A non-null result means the file held a reason; it is recorded and the file deleted
            // so the next start does not pick it up again.
            sessionId = readCacheFile();
            if (sessionId != null)
            {
                recordSession();
                cacheFile.delete();
            }

            // A reason derived from the entry's message replaces any reason read from the file;
            // recording twice is harmless because the stored ids form a set.
            if (snapshot != null && snapshot.getMessage() != null &&
                snapshot.getMessage().length() > 0)
            {
                String[] msgFields = snapshot.getMessage().split("");
                if (msgFields.length > 0 && msgFields[0].equals(STRINGS[8]))
                {
                    sessionId = STRINGS[7];
                    recordSession();
                }
            }

            // Only runs when no reason has been found yet. Example: fallback at 1,000,000 ms and
            // entry at 1,030,000 ms gives 1,030,000 < 1,060,000, so a reason is set; an entry at
            // 1,070,000 ms is not.
            if (sessionId == null && snapshot != null)
            {
                if (fallbackSnapshot != null && snapshot.getTimestamp().getTime() < fallbackSnapshot.getTimestamp().getTime() + 60 * 1000)
                {
                    sessionId = STRINGS[9];
                    recordSession();
                }
            }

            Set<String> blockedApps = readStoredSet(STRINGS[5]);
            // blocked is final, so both branches of the outer if must assign it exactly once.
            blocked = blockedApps.contains(DeviceUtils.getBuildId());
            Log2.debug(TAG, STRINGS[4] +
                  blocked + STRINGS[13] + blockedApps);

            Set<String> overriddenApps = readStoredSet(STRINGS[11]);
            overridden = overriddenApps.contains(DeviceUtils.getBuildId());
            // In a process that does cache work, logging starts off unless this build id is in the
            // override set.
            enabled = overridden;
        }
        else
        {
            // Without cache work there is no file to read or write, and logging is enabled from
            // the start.
            cacheFile = null;
            blocked = false;
            sessionId = null;
            overridden = false;
            enabled = true;
        }
    }

    /**
     * Returns null when there is no file, when it cannot be opened, or when it is empty, since
     * next() then throws and the exception is caught; otherwise it returns the first token under
     * the stored delimiter.
     */
    public String readCacheFile()
    {
        if (cacheFile == null || !cacheFile.exists())
        {
            return null;
        }

        Scanner scanner = null;
        String str = null;
        try
        {
            scanner = new Scanner(cacheFile, STRINGS[35]);
            str = scanner.useDelimiter(STRINGS[37]).next();
        }
        catch (Exception e)
        {
            Log2.debug(TAG, STRINGS[36] + e);
        }
        finally
        {
            if (scanner != null)
            {
                scanner.close();
            }
        }
        return str;
    }

    /**
     * Adds this build id to the stored id set and writes the set back as JSON array text.
     */
    private void recordSession()
    {
        final String devID = DeviceUtils.getBuildId();
        Log2.warn(TAG, STRINGS[30] + sessionId);
        Set<String> sessionApps = readStoredSet(STRINGS[31]);
        sessionApps.add(devID);
        storeValue(STRINGS[32], new JSONArray(sessionApps).toString());
    }

    /**
     * Reads the restored and blocked id sets from a config and stores the blocked set.
     * @param config JSON config object
     */
    public void applyServerConfig(JSONObject config)
    {
        // Parsed before the try so the finally block can use it even if storing the blocked set
        // throws.
        Set<String> restoredApps = parseIdSet(config, STRINGS[1]);
        try
        {
            Set<String> blockedApps = parseIdSet(config, STRINGS[0]);
            storeValue(STRINGS[2], new JSONArray(blockedApps).toString());
        }
        finally
        {
            if (restoredApps.contains(DeviceUtils.getBuildId()))
            {
                boolean enableBefore = false;
                // enabled is read and set under the lock so two threads cannot both see false and
                // both call onDisabledByServer.
                synchronized (ConfigCache.this)
                {
                    enableBefore = enabled;
                    enabled = true;
                    overridden = true;
                }
                // The callback runs outside the lock and only on a change from disabled to
                // enabled.
                if (!enableBefore)
                {
                    Apptimize.onDisabledByServer();
                }
            }
        }
    }

    /**
     * An empty process name gives the base name plus build id; otherwise the process name is
     * inserted, so each process gets its own file.
     */
    private String cacheFileName()
    {
        return processName.equals("") ? STRINGS[24] + DeviceUtils.getBuildId() : STRINGS[23] + processName + "" + DeviceUtils.getBuildId();
    }

    private String cacheKey()
    {
        return processName.equals("") ? STRINGS[14] : STRINGS[15] + processName;
    }

    private String fallbackKey()
    {
        return processName.equals("") ? STRINGS[33] : STRINGS[34] + processName;
    }

    public synchronized boolean getEnabled()
    {
        return enabled;
    }

    public String getCachePath(Context context)
    {
        // Depends on processName being set by the constructor, like the keys it builds on.
        return FlagFiles.getCacheFile(context, cacheKey()).getAbsolutePath();
    }

    public synchronized void setEnabled(boolean enable)
    {
        enabled = enable;
    }

    /**
     * Returns false and logs nothing while disabled; otherwise adds a prefix and returns true.
     */
    public boolean logMessage(ApptimizeOptions.LogLevel level, String tag, String msg)
    {
        boolean flag = Apptimize.controlFlag;
        if (getEnabled())
        {
            String prefix;
            // With the control flag set, neither of the first two prefixes can be chosen, so the
            // last one is always used.
            if (overridden && !flag)
            {
                prefix = STRINGS[19] + DeviceUtils.getBuildId() + STRINGS[20];
            }
            else
            {
                if (primaryProcess && !flag)
                {
                    prefix = STRINGS[17];
                }
                else
                {
                    prefix = STRINGS[18];
                }
            }
            msg = prefix + msg;

            // with the control flag set, each level also logs at all lower levels
            switch (level)
            {
                case Error:
                {
                    Log2.error(tag, msg);
                    if (!flag)
                    {
                        return true;
                    }
                }
                case Warning:
                {
                    Log2.warn(tag, msg);
                    if (!flag)
                    {
                        return true;
                    }
                }
                case Info:
                {
                    Log2.info(tag, msg);
                    if (!flag)
                    {
                        return true;
                    }
                }
                case Debug:
                {
                    Log2.debug(tag, msg);
                    if (!flag)
                    {
                        return true;
                    }
                }
                case Verbose:
                {
                    Log2.verbose(tag, msg);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Overwrites the whole file, because FileOutputStream opened without append truncates it;
     * returns false without a file or on any IOException, including an unknown charset name.
     */
    public synchronized boolean writeCacheFile(final String message)
    {
        if (cacheFile == null)
        {
            return false;
        }
        FileOutputStream outputStream = null;
        try
        {
            outputStream = new FileOutputStream(cacheFile);
            byte[] msgBytes = message.getBytes(STRINGS[16]);
            outputStream.write(msgBytes, 0, msgBytes.length);
            outputStream.flush();
        }
        catch (IOException e)
        {
            return false;
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    // A close failure turns an otherwise successful write into false.
                    return false;
                }
            }
        }
        return true;
    }

    public synchronized void clearCache()
    {
        if (cacheFile != null)
        {
            cacheFile.delete();
        }
    }

    /**
     * True only when the id is not blocked and logging is off.
     */
    public synchronized boolean isInactive()
    {
        return blocked == false && enabled == false;
    }


    /**
     * Returns a fresh mutable set, empty when the preference is missing or holds malformed JSON;
     * with the control flag set it holds at most the first element.
     */
    private synchronized Set<String> readStoredSet(String key)
    {
        boolean flag = Apptimize.controlFlag;
        Set<String> set = new HashSet<String>();

        String buffer = PreferenceStore.getInstance().getString(appContext, key, null);
        if (buffer != null)
        {
            try
            {
                JSONArray jsonarray = new JSONArray(buffer);

                for (int i = 0; i < jsonarray.length(); i++)
                {
                    set.add(jsonarray.getString(i));
                    if (flag)
                    {
                        break;
                    }
                }
            }
            catch (JSONException e)
            {
                Log2.warn(TAG, STRINGS[21], e);
            }
        }

        return set;
    }

    private synchronized void storeValue(String key, String value)
    {
        PreferenceStore.getInstance().putString(appContext, key, value);
    }

    /**
     * optJSONArray yields null for a missing or non-array member, giving an empty set; an element
     * that fails getString is logged and skipped, and with the control flag set only the first
     * element is tried.
     */
    private static Set<String> parseIdSet(JSONObject json, String key)
    {
        boolean flag = Apptimize.controlFlag;
        Set<String> set = new HashSet<String>();
        JSONArray array = json.optJSONArray(key);

        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                try {
                    set.add(array.getString(i));
                } catch (JSONException e) {
                    Log2.warn(TAG, STRINGS[22], e);
                }
                if (flag)
                {
                    break;
                }
            }
        }

        return set;
    }

    /**
     * Reports the cached entry first, then the reason; with the control flag clear, a reported
     * reason means the blocked report is skipped.
     */
    public void flushPending(Environment sink)
    {
        if (snapshot != null)
        {
            Map<String, String> args = new HashMap<String, String>();
            if (snapshot.getMessage() != null && snapshot.getMessage().length() > 0)
            {
                args.put(STRINGS[25], snapshot.getMessage());
            }
            sink.getErrorReporter().report(ErrorType.CACHED_ERROR, args);
            snapshot = null;
        }
        if (sessionId != null && sessionId.length() != 0)
        {
            Map<String, String> args = new HashMap<String, String>();
            args.put(STRINGS[26], sessionId);
            sink.getErrorReporter().report(ErrorType.ERRORS_IGNORED, args);
            if (!Apptimize.controlFlag)
            {
                return;
            }
        }
        if (blocked)
        {
            sink.getErrorReporter().report(ErrorType.ERRORS_IGNORED);
        }
    }

    /**
     * listFiles returns null when the directory cannot be listed; each file with one of the three
     * name prefixes is read through FlagFiles.readEntry and the result discarded, and with the
     * control flag set only the first file is examined.
     */
    public static void cleanupOldCaches(Context context, Environment sink)
    {
        boolean flag = Apptimize.controlFlag;
        File dir = FlagFiles.getDirectory(context);
        File[] files = dir.listFiles();
        if (files != null)
        {
            if (files.length > 0)
            {
                for (File f : files)
                {
                    if (f.getName().startsWith(STRINGS[27]) || f.getName().startsWith(STRINGS[29])
                        || f.getName().startsWith(STRINGS[28]))
                    {
                        FlagFiles.readEntry(context, sink, f.getName());
                    }
                    if (flag)
                    {
                        break;
                    }
                }
            }
        }
    }

    // XOR-decodes an obfuscated literal with a five-char repeating key
    private static String decode(String s)
    {
        int[] key = { 2, 15, 1, 115, 102 };
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        // Interning lets equal results share one String instance.
        return new String(chars).intern();
    }
}
