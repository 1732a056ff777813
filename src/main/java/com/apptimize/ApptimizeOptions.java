/*
 * A plain mutable holder of six settings, each with a getter and a setter. The booleans default to
 * false and deviceName to null, which is why a fresh instance describes a single-process app.
 * setup reads the multiprocess setting from it, both directly and for the cache guard. Nothing
 * here is synchronized, so values should be final before the instance is passed in.
 */
package com.apptimize;

/**
 * Options an app hands to setup. The defaults mean a plain single-process app.
 */
public class ApptimizeOptions {
    public enum LogLevel {
        /**
         * Ordered from least to most detailed; the disabled-state checks in Apptimize log at
         * Verbose.
         */
        Error, Warning, Info, Debug, Verbose
    }

    private boolean developerModeDisabled;
    private boolean multiprocessModeEnabled;
    private boolean explicitEnablingRequired;
    private boolean thirdPartyEventExportingEnabled;
    private boolean thirdPartyEventImportingEnabled;
    private String deviceName;

    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }

    public void setDeveloperModeDisabled(boolean developerModeDisabled) {
        this.developerModeDisabled = developerModeDisabled;
    }

    public boolean isMultiprocessModeEnabled() {
        return multiprocessModeEnabled;
    }

    public void setMultiprocessModeEnabled(boolean multiprocessModeEnabled) {
        this.multiprocessModeEnabled = multiprocessModeEnabled;
    }

    public boolean isExplicitEnablingRequired() {
        return explicitEnablingRequired;
    }

    public void setExplicitEnablingRequired(boolean explicitEnablingRequired) {
        this.explicitEnablingRequired = explicitEnablingRequired;
    }

    public boolean isThirdPartyEventExportingEnabled() {
        return thirdPartyEventExportingEnabled;
    }

    public void setThirdPartyEventExportingEnabled(boolean thirdPartyEventExportingEnabled) {
        this.thirdPartyEventExportingEnabled = thirdPartyEventExportingEnabled;
    }

    public boolean isThirdPartyEventImportingEnabled() {
        return thirdPartyEventImportingEnabled;
    }

    public void setThirdPartyEventImportingEnabled(boolean thirdPartyEventImportingEnabled) {
        this.thirdPartyEventImportingEnabled = thirdPartyEventImportingEnabled;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
