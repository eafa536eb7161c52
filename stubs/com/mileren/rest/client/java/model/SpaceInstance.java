/*
 * Stand-in for the REST client's model: one space instance and its container.
 */
package com.mileren.rest.client.java.model;

public class SpaceInstance {
    private String id;
    private String containerId;

    public String getId() {
        return id;
    }

    public String getContainerId() {
        return containerId;
    }
}
