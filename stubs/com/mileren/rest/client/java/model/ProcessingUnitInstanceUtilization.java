/*
 * Stand-in for the REST client's model: one service instance with its container, host, mode,
 * JVM figures (fractions of 1), redo log and the state of its partition.
 */
package com.mileren.rest.client.java.model;

/**
 * Unlike a generated model, this stub has no setters, equals, hashCode or toString; Gson fills the
 * fields through reflection.
 */
public class ProcessingUnitInstanceUtilization {
    public enum PartitionStatusEnum {
        INTACT,
        UNHEALTHY,
        DISCONNECTED,
        NOT_AVAILABLE
    }

    private String id;
    private String processingUnitName;
    private String containerId;
    private String hostId;
    private String hostAddress;
    private String mode;
    private Double cpuUsedPerc;
    private Double memoryHeapUsedPerc;
    private Long memoryHeapUsedInBytes;
    private Long memoryHeapMaxInBytes;
    private Double redoLogSizePercent;
    private Long redoLogSize;
    private Long maxRedoLogCapacity;
    private PartitionStatusEnum partitionStatus;
    private String partitionStatusDescription;

    public String getId() {
        return id;
    }

    public String getProcessingUnitName() {
        return processingUnitName;
    }

    public String getContainerId() {
        return containerId;
    }

    public String getHostId() {
        return hostId;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getMode() {
        return mode;
    }

    public Double getCpuUsedPerc() {
        return cpuUsedPerc;
    }

    public Double getMemoryHeapUsedPerc() {
        return memoryHeapUsedPerc;
    }

    public Long getMemoryHeapUsedInBytes() {
        return memoryHeapUsedInBytes;
    }

    public Long getMemoryHeapMaxInBytes() {
        return memoryHeapMaxInBytes;
    }

    public Double getRedoLogSizePercent() {
        return redoLogSizePercent;
    }

    public Long getRedoLogSize() {
        return redoLogSize;
    }

    public Long getMaxRedoLogCapacity() {
        return maxRedoLogCapacity;
    }

    public PartitionStatusEnum getPartitionStatus() {
        return partitionStatus;
    }

    public String getPartitionStatusDescription() {
        return partitionStatusDescription;
    }
}
