/*
 * Holds the pairing guid, which stays null until setGuid is called.
 */
package com.apptimize;

/**
 * The id this device shows the dashboard when it asks to be paired.
 */
class PairingInfo {
    private String guid;

    PairingInfo() {
    }

    void setGuid(String guid) {
        this.guid = guid;
    }

    String getGuid() {
        return guid;
    }
}
