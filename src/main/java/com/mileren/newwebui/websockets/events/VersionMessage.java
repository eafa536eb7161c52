/*
 * Holds one version string, set only by the constructor and shown by toString.
 */
package com.mileren.newwebui.websockets.events;

public class VersionMessage {
    private String version;

    public VersionMessage(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "VersionMessage{" +
                "version='" + version + '}';
    }
}
