/*
 * Two immutable strings, set once in the constructor and read directly by package code.
 */
package com.apptimize;

/**
 * What the client says of itself in its requests: the library's version on the platform, and the platform.
 */
class AppCredentials {
    final String appId;
    final String platform;

    AppCredentials(String appId, String platform) {
        this.appId = appId;
        this.platform = platform;
    }
}
