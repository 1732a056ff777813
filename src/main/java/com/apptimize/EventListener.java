/*
 * Callbacks for each experiment id the app meets and for each event it tracks.
 */
package com.apptimize;

import java.util.Map;

/**
 * Hears what ExperimentEngine records: an experiment the app met and each event it tracked.
 */
public interface EventListener {
    void onEnrolled(long experimentId);

    void onEvent(String name, EventType type, Map<String, Object> attributes);
}
