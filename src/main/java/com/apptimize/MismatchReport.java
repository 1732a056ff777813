/*
 * Builds the mismatch details as a map under fixed keys. args is flattened to one string with
 * Arrays.toString, and csv and serviceCsv hold the two checksums side by side for comparison.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

/**
 * The details of a CROSS_PROCESS_MISMATCH: an operation that left another process with a different
 * checksum than the service process.
 */
final class MismatchReport extends HashMap<String, Object> {
    final ProcessMessengerHub hub;

    MismatchReport(ProcessMessengerHub hub, String key, String name, Object[] args, long csv, long ourCsv) {
        this.hub = hub;
        put("key", key);
        put("name", name);
        put("args", Arrays.toString(args));
        put("csv", csv);
        put("serviceCsv", ourCsv);
    }
}
