package com.apptimize;

/**
 * A handle ConnectionClient keeps for its deferred work; nothing is posted through it.
 */
interface DataSource {
}
