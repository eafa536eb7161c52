package com.mileren.newwebui.websockets;

/**
 * One event sent to a websocket client: the event type (see WebSocketEventTypes) and its payload.
 */
public class Message {
    private final String id;
    private final Object payload;

    public Message(String id, Object payload) {
        this.id = id;
        this.payload = payload;
    }

    public String getId() {
        return id;
    }
}
