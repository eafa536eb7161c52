/*
 * Stand-in for the REST client's model: the running program's information.
 */
package com.mileren.rest.client.java.model;

public class EnvironmentInfo {
    private String version;

    public String getVersion() {
        return version;
    }
}
