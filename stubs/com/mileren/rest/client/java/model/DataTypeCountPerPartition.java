/*
 * Stand-in for the REST client's model: the entries of a space type in one partition.
 */
package com.mileren.rest.client.java.model;

import java.util.Objects;

/**
 * There are no setters or toString here; Gson fills the fields through reflection.
 */
public class DataTypeCountPerPartition {
    private Integer partitionId;
    private Integer objectsCount;

    public Integer getPartitionId() {
        return partitionId;
    }

    public Integer getObjectsCount() {
        return objectsCount;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataTypeCountPerPartition)) return false;
        DataTypeCountPerPartition other = (DataTypeCountPerPartition) o;
        return Objects.equals(partitionId, other.partitionId) && Objects.equals(objectsCount, other.objectsCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(partitionId, objectsCount);
    }
}
