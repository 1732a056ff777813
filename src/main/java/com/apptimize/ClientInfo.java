/*
 * Immutable snapshot passed to targeting: the app config, current and persistent attributes,
 * feature flags, event history, enrollment groups, config checksum and metadata version. Fields
 * are stored as given; the maps are not copied. Each copy method returns a new instance that
 * differs in one field and leaves the original unchanged, so callers can derive a snapshot for one
 * evaluation.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What targeting conditions are evaluated against: the device, the user's attributes, feature flags, event
 * history and enrollment groups, the config checksum and the metadata version.
 */
public class ClientInfo {
    private final AppConfig appConfig;
    private final Map<String, Object> attributes;
    private final Map<String, Object> persistentAttributes;
    private final Map<String, Boolean> featureFlags;
    private final List<Map<String, Object>> history;
    private final Map<String, Set<String>> enrollmentGroups;
    /**
     * No getter here reads checksum; each copy carries it forward.
     */
    private final long checksum;
    private final int version;

    public ClientInfo(AppConfig appConfig, Map<String, Object> attributes, Map<String, Object> persistentAttributes,
                      Map<String, Boolean> featureFlags, List<Map<String, Object>> history,
                      Map<String, Set<String>> enrollmentGroups, long checksum, int version) {
        this.appConfig = appConfig;
        this.attributes = attributes;
        this.persistentAttributes = persistentAttributes;
        this.featureFlags = featureFlags;
        this.history = history;
        this.enrollmentGroups = enrollmentGroups;
        this.checksum = checksum;
        this.version = version;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<String, Object> getPersistentAttributes() {
        return persistentAttributes;
    }

    public Map<String, Boolean> getFeatureFlags() {
        return featureFlags;
    }

    public List<Map<String, Object>> getHistory() {
        return history;
    }

    public Map<String, Set<String>> getEnrollmentGroups() {
        return enrollmentGroups;
    }

    /** The metadata version. */
    public int getId() {
        return version;
    }

    /** A copy with these feature flags. */
    public ClientInfo withUser(Map<String, Boolean> flags) {
        return new ClientInfo(appConfig, attributes, persistentAttributes, flags, history, enrollmentGroups, checksum, version);
    }

    /** A copy with these enrollment groups. */
    public ClientInfo with(Map<String, Set<String>> groups) {
        return new ClientInfo(appConfig, attributes, persistentAttributes, featureFlags, history, groups, checksum, version);
    }

    /** A copy for this metadata version. */
    public ClientInfo with(int version) {
        return new ClientInfo(appConfig, attributes, persistentAttributes, featureFlags, history, enrollmentGroups, checksum, version);
    }
}
