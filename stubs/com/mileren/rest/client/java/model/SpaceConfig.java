/*
 * Stand-in for the REST client's model of the service settings sent with a generate request:
 * project coordinates, space name, persistence settings, topology and memory.
 */
package com.mileren.rest.client.java.model;

/**
 * Unlike a generated model, this stub has no setters, equals, hashCode or toString; Gson fills the
 * fields.
 */
public class SpaceConfig {
    private String serviceName;
    private String projectGroup;
    private String projectVersion;
    private String spaceName;
    private String hibernateVersion;
    private String hibernateDialect;
    private Integer numberOfPartitions;
    private Boolean ha;
    private String memoryPerInstance;
    private String mirrorMemory;

    public String getServiceName() {
        return serviceName;
    }

    public String getProjectGroup() {
        return projectGroup;
    }

    public String getProjectVersion() {
        return projectVersion;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public String getHibernateVersion() {
        return hibernateVersion;
    }

    public String getHibernateDialect() {
        return hibernateDialect;
    }

    public Integer getNumberOfPartitions() {
        return numberOfPartitions;
    }

    public Boolean isHa() {
        return ha;
    }

    public String getMemoryPerInstance() {
        return memoryPerInstance;
    }

    public String getMirrorMemory() {
        return mirrorMemory;
    }
}
