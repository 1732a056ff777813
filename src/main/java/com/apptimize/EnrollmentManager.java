/*
 * Holds enrollment groups by name and hands them out as copies, both directly and through the
 * SessionInfo interface it implements.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * The enrollment groups this install belongs to, for targeting. Its place in the runner's handler chain comes
 * before new metadata is processed; the metadata names no group to fetch, so the chain goes on at once.
 */
public class EnrollmentManager implements SessionInfo {
    private final Map<String, Set<String>> groups = new HashMap<>();
    private final ImageFetcher source = new NullImageSource();
    private SnapshotSupplier provider;

    public EnrollmentManager(EventQueue queue, Environment environment, NetworkClient networkClient, EventBuffer eventBuffer, ExecutorService executor) {
    }

    public synchronized void setProvider(SnapshotSupplier provider) {
        this.provider = provider;
    }

    public ImageFetcher getSource() {
        return this.source;
    }

    /**
     * Returns the manager itself, seen as SessionInfo, whose getSession answers from the same
     * group map.
     */
    public SessionInfo getSettings() {
        return this;
    }

    /**
     * The copy is taken under the lock, so callers can iterate over it or change it without
     * touching the manager's map; the group sets inside the copy are still shared.
     */
    public synchronized Map<String, Set<String>> getGroups() {
        return new HashMap<>(this.groups);
    }

    @Override
    public Map<String, Set<String>> getSession() {
        return getGroups();
    }
}
