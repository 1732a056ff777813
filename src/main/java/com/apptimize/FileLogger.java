/*
 * Appends JSON log entries to a file in the app's files directory, but only while
 * Flags.fileLogging and the enabled switch are both on. The log methods wrap a value, message or
 * list, usually with the current stack trace, into a JSONObject and pass it to writeEntry, which
 * opens the writer lazily, prefixes each output line with the session id and a line counter, and
 * flushes. disable closes the writer so a later enabled write reopens it.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileLogger {
    private static final String tag = FileLogger.class.getSimpleName();

    private static Environment ctxeventSink = null;
    private static Context context = null;
    private static boolean enabled = false;
    private static OutputStreamWriter writer = null;
    /**
     * Counts written lines, not entries, and is never reset, even when the writer is reopened.
     */
    private static int entryCount = 0;
    /**
     * Read when the writer opens and stamped on each line until the next reopen.
     */
    private static int sessionId = 0;

    /**
     * Stores its arguments only while Flags.fileLogging is on; otherwise context stays null and
     * writeEntry drops every entry.
     */
    static public void init(Environment ctxeventSink, Context context) {
        if (Flags.fileLogging) {
            FileLogger.ctxeventSink = ctxeventSink;
            FileLogger.context = context;
        }
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        // Logged before clearing enabled, since logStack drops entries once disabled.
        logStack(strings[0]);
        enabled = false;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
            } finally {
                // Cleared even if close fails, so a later write opens a new writer.
                writer = null;
            }
        }
    }

    public static void logValue(String key, Object val) {
        String sval;
        if (!Flags.fileLogging || !enabled) {
            return;
        }
        if (val == null) {
            sval = strings[20];
        } else {
            sval = val.toString();
        }
        // Values containing either of two marker strings are silently skipped.
        if (sval.contains(strings[22])) {
            return;
        }
        if (sval.contains(strings[21])) {
            return;
        }
        // If building the JSON fails, an empty object is written instead, so an entry still
        // appears.
        try {
            writeEntry("", new JSONObject().put(key, sval));
        } catch (JSONException e) {
            writeEntry("", new JSONObject());
        }

    }

    public static void logValueWithStack(String key, Object val) {
        if (!Flags.fileLogging || !enabled) {
            return;
        }
        String sval;
        if (val == null) {
            sval = strings[17];
        } else {
            sval = val.toString();
        }
        if (sval.contains(strings[15])) {
            return;
        }
        try {
            writeEntry("", new JSONObject().put(key, sval).put(strings[16],
                    Arrays.toString(Thread.currentThread().getStackTrace())));
        } catch (JSONException e) {
            writeEntry("", new JSONObject());
        }
    }

    public static void logStack(String msg) {
        if (!Flags.fileLogging || !enabled) {
            return;
        }
        try {
            writeEntry("", new JSONObject().put(strings[19], msg).put(strings[18],
                    Arrays.toString(Thread.currentThread().getStackTrace())));
        } catch (JSONException e) {
            writeEntry("", new JSONObject());
        }
    }

    public static void logList(String tag, List<JsonSerializable> list) {
        int stopFlag = LoopGuard.flag;
        if (!Flags.fileLogging || !enabled) {
            return;
        }
        try {
            final JSONArray jsonArray = new JSONArray();
            for (final JsonSerializable serializable : list) {

                jsonArray.put(serializable.toJson());
                if (stopFlag != 0) {
                    break;
                }
            }
            writeEntry("", new JSONObject().put(strings[12], tag).put(
                    strings[13], Arrays.toString(Thread.currentThread().getStackTrace())).put(
                    strings[14], jsonArray));
        } catch (JSONException e) {
            writeEntry("", new JSONObject());
        }
    }

    /**
     * Synchronized on the class, so lines from concurrent callers do not interleave and the lazy
     * open happens once.
     */
    public static synchronized void writeEntry(String tag, JSONObject event) {
        if (!Flags.fileLogging || !enabled) {
            return;
        }
        if (context == null) {
            return;
        }
        if (writer == null) {
            try {
                Log2.debug(FileLogger.tag, strings[9] + context.getFilesDir().
                        getAbsolutePath());
                // Opened in append mode, so entries from earlier runs are kept.
                File file = new File(context.getFilesDir().getAbsolutePath(), strings[3]);
                writer = new OutputStreamWriter(new FileOutputStream(file, true), strings[6]);
                System.out.println(strings[1] + writer + strings[5] + file);
                // Set before the opening stack entry so that entry carries the new id; the nested
                // logStack call re-enters this synchronized method and finds the writer set.
                sessionId = ctxeventSink.getSession().getId();
                logStack(strings[2] + sessionId);
            } catch (Exception e) {
                // If the file cannot be opened, writer stays null, this entry is dropped and the
                // next call retries.
                Log2.error(FileLogger.tag, strings[4], e);
            }
        }
        if (writer != null) {
            try {
                // The event is pretty-printed with an indent of 4 and split on a separator string;
                // each piece is written as its own prefixed line and counted separately in
                // entryCount.
                String[] lines = event.toString(4).split(strings[8]);
                for (int i = 0; i < lines.length; i++) {
                    String msg =
                            "" + tag + sessionId + "" + entryCount + strings[7] + lines[i];

                    ++entryCount;
                    try {
                        // A failed write is ignored so the remaining lines are still attempted.
                        if (writer != null) {
                            writer.write(msg + "\n");
                        }
                    } catch (Exception e) {
                    }
                }
                try {
                    writer.flush();
                } catch (Exception e) {
                }
            } catch (JSONException e) {
                // Pretty-printing failed before any write, so nothing of this entry reaches the
                // file.
                Log2.error(FileLogger.tag, strings[10] + tag + strings[11] +
                        event, e);
            }
        }
    }


    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        // Each character is XORed with one of five keys chosen by its index modulo 5, and results
        // are interned.
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 5) {
                    case 0:
                        key = 120;
                        break;
                    case 1:
                        key = 45;
                        break;
                    case 2:
                        key = 125;
                        break;
                    case 3:
                        key = 6;
                        break;
                    default:
                        key = 2;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            strings[i] = new String(chars).intern();
        }
    }
}
