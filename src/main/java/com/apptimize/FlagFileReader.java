/*
 * Reads a cache file once, when run, as a single token. If the file exists, its text and
 * modification time go into the shared AtomicReference as a CacheEntry, and the file is then
 * deleted. When reset is set, a new empty file is then created at the same path, so a later run
 * finds a file again. The decoded message table supplies the Scanner charset name, its delimiter
 * and the debug log prefixes.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

final class FlagFileReader implements Runnable {
    /**
     * Shared with whoever created this runnable. It is left untouched when no cache file exists.
     */
    final AtomicReference fileFlagInfo;
    final String filename;
    final boolean reset;
    final Context ctx;
    /**
     * Decoded once at class load. Index 4 is the Scanner charset name, index 0 the delimiter, and
     * indexes 1 to 3 are log prefixes.
     */
    private static final String[] messages;

    static {
        messages = new String[]{decode(""), decode(""), decode(""), decode(""), decode("")};
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    FlagFileReader(Context context, String filename, AtomicReference fileFlagInfo, boolean reset) {
        this.ctx = context;
        this.filename = filename;
        this.fileFlagInfo = fileFlagInfo;
        this.reset = reset;
    }

    @Override
    public void run() {
        File cache = FlagFiles.getCacheFile(this.ctx, this.filename);
        if (cache.exists()) {
            Scanner scanner = null;
            String value = null;
            try {
                scanner = new Scanner(cache, messages[4]);
                // next() returns the text up to the first delimiter match. On an empty file it
                // throws NoSuchElementException, which the catch below logs, leaving value null.
                value = scanner.useDelimiter(messages[0]).next();
            } catch (Exception e) {
                Log2.debug(FlagFiles.TAG, messages[3] + e);
            } finally {
                // scanner is still null when the constructor threw, for example for a missing file
                // or an unsupported charset name.
                if (scanner != null) {
                    scanner.close();
                }
            }
            // The entry is recorded even when the contents could not be read.
            this.fileFlagInfo.set(new CacheEntry(new Date(cache.lastModified()), value, null));
            // Deleting after reading means a stored value is picked up only once, unless the file
            // is written again.
            cache.delete();
            Log2.debug(FlagFiles.TAG, messages[1] + cache.getAbsolutePath());
        }
        if (this.reset) {
            try {
                // createNewFile makes the file only if none exists. If this throws, the exception
                // is dropped and no file is left in place.
                cache.createNewFile();
                Log2.debug(FlagFiles.TAG, messages[2] + cache.getAbsolutePath());
            } catch (Exception e) {
            }
        }
    }
}
