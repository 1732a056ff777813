/*
 * Both methods run the callback synchronously, before returning, so callers go on as if every
 * image had already loaded.
 */
package com.apptimize;

/**
 * The image source used when image capture is off: it loads nothing and goes on at once.
 */
public class NullImageSource implements ImageFetcher {
    @Override
    public void loadAsync(ExperimentGroup group, Runnable callback) {
        callback.run();
    }

    @Override
    public void loadAll(ExperimentGroup group, Runnable callback) {
        callback.run();
    }
}
