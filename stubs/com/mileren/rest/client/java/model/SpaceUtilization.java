/*
 * Stand-in for the REST client's model: a space with its topology, types and heap.
 */
package com.mileren.rest.client.java.model;

public class SpaceUtilization {
    private String name;
    private String serviceName;
    private Boolean persistent;
    private Boolean secured;
    private ProcessingUnitTopology topology;
    private ObjectsTypesMetadata objectTypesMetadata;
    private ExtendedSpaceTypesStatistics objectTypes;
    private Long spaceMaxHeapInBytes;

    public String getName() {
        return name;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Boolean isPersistent() {
        return persistent;
    }

    public Boolean isSecured() {
        return secured;
    }

    public ProcessingUnitTopology getTopology() {
        return topology;
    }

    public ObjectsTypesMetadata getObjectTypesMetadata() {
        return objectTypesMetadata;
    }

    public ExtendedSpaceTypesStatistics getObjectTypes() {
        return objectTypes;
    }

    public Long getSpaceMaxHeapInBytes() {
        return spaceMaxHeapInBytes;
    }
}
