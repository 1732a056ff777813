package com.apptimize;

/**
 * Values DashboardSession uses where it has none of its own.
 */
class Defaults {
    /** The config checksum of a ClientInfo built for a dashboard preview. */
    static final long checksum = 0L;
}
