package com.apptimize;

/**
 * A store that is read and written in transactions (see {@link EventQueue}).
 */
interface ConfigSource {
    /** A snapshot of the store as it is now. */
    ConfigReader openReader();

    /** A write transaction: its changes take effect together on commit. */
    ConfigWriter openWriter();
}
