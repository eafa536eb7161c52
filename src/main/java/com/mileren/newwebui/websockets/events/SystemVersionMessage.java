/*
 * Holds one version string, which only the constructor sets and toString shows.
 */
package com.mileren.newwebui.websockets.events;

public class SystemVersionMessage {

    private String version;

    public SystemVersionMessage(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "SystemVersionMessage{" +
                "version='" + version + '}';
    }
}
