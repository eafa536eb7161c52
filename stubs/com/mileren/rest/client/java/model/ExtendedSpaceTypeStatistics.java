/*
 * Stand-in for the REST client's model: a space type's entry and template counts, in all and per partition.
 */
package com.mileren.rest.client.java.model;

import java.util.Objects;

/**
 * There are no setters or toString here; Gson fills the fields through reflection.
 */
public class ExtendedSpaceTypeStatistics {
    private Integer entries;
    private Integer notifyTemplates;
    private DataTypeCountPerPartitions dataTypeCountsPerPartitions;

    public Integer getEntries() {
        return entries;
    }

    public Integer getNotifyTemplates() {
        return notifyTemplates;
    }

    public DataTypeCountPerPartitions getDataTypeCountsPerPartitions() {
        return dataTypeCountsPerPartitions;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExtendedSpaceTypeStatistics)) return false;
        ExtendedSpaceTypeStatistics other = (ExtendedSpaceTypeStatistics) o;
        return Objects.equals(entries, other.entries) && Objects.equals(notifyTemplates, other.notifyTemplates) && Objects.equals(dataTypeCountsPerPartitions, other.dataTypeCountsPerPartitions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entries, notifyTemplates, dataTypeCountsPerPartitions);
    }
}
