/*
 * Names two stores, each with a fixed file name that StorageFactory places under the app's files
 * directory.
 */
package com.apptimize;

/**
 * The library's stores and the files of the app they are kept in.
 */
enum StorageKeys {
    PRIMARY("store_primary.json"),
    SECONDARY("store_secondary.json");

    private final String fileName;

    StorageKeys(String fileName) {
        this.fileName = fileName;
    }

    String getFileName() {
        return fileName;
    }
}
