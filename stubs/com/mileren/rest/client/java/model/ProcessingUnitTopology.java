/*
 * Stand-in for the REST client's model: a service's planned topology (partitions and backups for
 * a partitioned one, else the planned instances).
 */
package com.mileren.rest.client.java.model;

import com.google.gson.annotations.SerializedName;

public class ProcessingUnitTopology {
    public enum SchemaEnum {
        @SerializedName("partitioned")
        PARTITIONED("partitioned");

        private final String value;

        SchemaEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private SchemaEnum schema;
    private Integer partitions;
    private Integer backupsPerPartition;
    private Integer instances;

    public SchemaEnum getSchema() {
        return schema;
    }

    public Integer getPartitions() {
        return partitions;
    }

    public Integer getBackupsPerPartition() {
        return backupsPerPartition;
    }

    public Integer getInstances() {
        return instances;
    }
}
