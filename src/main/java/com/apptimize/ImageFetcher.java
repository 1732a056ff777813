/*
 * Callers pass the next step as the callback; loadAsync and loadAll both take the group whose
 * images are to be loaded.
 */
package com.apptimize;

/**
 * One step of the experiment runner's handler chain: prepares what an experiment group needs (its images,
 * for the image cache) and then runs the callback.
 */
public interface ImageFetcher {
    void loadAsync(ExperimentGroup experiment, Runnable callback);

    void loadAll(ExperimentGroup experiment, Runnable callback);
}
