/*
 * Stores image bytes as files named by the hex hash of each URI, under a fixed folder in the app's
 * cache directory. That directory is looked up lazily from the image cache's environment. load and
 * store share that naming, markUsed records URIs in a lock-guarded set, and prune copies that set
 * and gives it to a StaleFileCleaner on a new thread.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * The downloaded images on disk, one file per URI in a sub-folder of the app's cache folder.
 * Pruning deletes the files of the URIs not used since the cache was made.
 */
class DiskImageCache {
    private static final String FOLDER = "visual_images";

    final ImageCache imageCache;
    /**
     * Null until first use; folder() fills it from the context's cache directory while holding the
     * lock.
     */
    File directory;
    private final Set<URI> usedUris = new HashSet<URI>();

    DiskImageCache(ImageCache imageCache, AccessMarker marker) {
        this.imageCache = imageCache;
    }

    static File getDirectory(File dir) {
        File folder = new File(dir, FOLDER);
        // The result of mkdirs is ignored; each call creates the folder if it is missing.
        folder.mkdirs();
        return folder;
    }

    private synchronized File folder() {
        if (directory == null) {
            directory = imageCache.environment.getContext().getCacheDir();
        }
        return getDirectory(directory);
    }

    synchronized void markUsed(URI uri) {
        usedUris.add(uri);
    }

    void prune() {
        // Ensures the directory is set and the folder exists before the cleaner thread starts.
        folder();
        Set<URI> used;
        synchronized (this) {
            // The set is copied under the lock, so the cleaner thread reads a fixed set while
            // markUsed keeps adding to the original.
            used = new HashSet<URI>(usedUris);
        }
        new Thread(new StaleFileCleaner(this, used)).start();
    }

    String fileNameFor(URI uri) {
        // Hex of String.hashCode; for example, a hash of 255 gives the file name "ff".
        return Integer.toHexString(uri.toString().hashCode());
    }

    void store(URI uri, byte[] data) {
        try {
            OutputStream out = new FileOutputStream(new File(folder(), fileNameFor(uri)));
            try {
                out.write(data);
            } finally {
                // close runs even when write fails; an IOException from either is logged and the
                // method returns normally.
                out.close();
            }
        } catch (IOException e) {
            Log2.warn(ImageCache.logTag, "cannot store image " + uri, e);
        }
    }

    byte[] load(URI uri) {
        File file = new File(folder(), fileNameFor(uri));
        // A missing file returns null without opening a stream.
        if (!file.exists()) {
            return null;
        }
        try {
            return readAll(new FileInputStream(file));
        } catch (IOException e) {
            Log2.warn(ImageCache.logTag, "cannot read image " + uri, e);
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KiB chunks until read reports end of stream; the finally block closes
            // the input even on error.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
