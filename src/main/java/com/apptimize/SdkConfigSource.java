/*
 * Places the config store in the handler chain as a NullImageSource, adding no behaviour of its
 * own.
 */
package com.apptimize;

/**
 * The config store's place in the runner's handler chain: the config needs nothing loaded before new
 * metadata is processed, so the chain goes on at once.
 */
class SdkConfigSource extends NullImageSource {
    SdkConfigSource(SdkConfigStore configStore) {
    }
}
