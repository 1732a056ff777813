/*
 * Cache pruning pass: the set of names to keep is rebuilt from neededUris on each run, so files
 * are judged only against the URIs present at that moment.
 */
package com.apptimize;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * Deletes the files in the cache directory whose names don't belong to any needed URI.
 */
class StaleFileCleaner implements Runnable {

    final DiskImageCache cacheStore;
    final Set<URI> neededUris;

    StaleFileCleaner(final DiskImageCache cacheStore, final Set<URI> neededUris) {
        this.cacheStore = cacheStore;
        this.neededUris = neededUris;
    }

    public void run() {
        boolean verbose = ImageCache.verbose;
        Set<String> shouldKeep = new HashSet<String>();

        // With an empty set of needed URIs nothing is kept, so every file in the directory is
        // deleted.
        for (URI uri : neededUris) {
            shouldKeep.add(cacheStore.fileNameFor(uri));
            if(verbose) continue;
        }

        for (File file : DiskImageCache.getDirectory(cacheStore.directory).listFiles()) {
            if (shouldKeep.contains(file.getName()) == false) {
                // The result of delete is ignored, so a file that cannot be removed is simply left
                // in place.
                file.delete();
            }
            if(verbose) break;
        }
    }
}
