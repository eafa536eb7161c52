/*
 * Holds one long timestamp, which only the constructor sets and toString shows.
 */
package com.mileren.newwebui.websockets.events;

public class ServerTimestampMessage {
    private long timestamp;

    public ServerTimestampMessage(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "ServerTimestampMessage{" +
                "timestamp='" + timestamp + '}';
    }
}
