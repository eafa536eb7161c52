/*
 * Stand-in for the REST client's model: a service's use of one host.
 */
package com.mileren.rest.client.java.model;

/**
 * Unlike a generated model, this stub has no setters, equals, hashCode or toString; Gson fills the
 * fields through reflection.
 */
public class ProcessingUnitHostUtilization {
    private String puName;
    private String hostName;
    private String hostAddress;
    private Integer puInstancesCount;
    private Integer allPusInstancesCount;
    private Double puUsedCpu;
    private Double hostUsedCpu;
    private Double puUsedRamPercent;
    private Double hostUsedRamPercent;
    private Long puUsedRamBytes;
    private Long hostUsedRamBytes;
    private Long availableMemory;

    public String getPuName() {
        return puName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public Integer getPuInstancesCount() {
        return puInstancesCount;
    }

    public Integer getAllPusInstancesCount() {
        return allPusInstancesCount;
    }

    public Double getPuUsedCpu() {
        return puUsedCpu;
    }

    public Double getHostUsedCpu() {
        return hostUsedCpu;
    }

    public Double getPuUsedRamPercent() {
        return puUsedRamPercent;
    }

    public Double getHostUsedRamPercent() {
        return hostUsedRamPercent;
    }

    public Long getPuUsedRamBytes() {
        return puUsedRamBytes;
    }

    public Long getHostUsedRamBytes() {
        return hostUsedRamBytes;
    }

    public Long getAvailableMemory() {
        return availableMemory;
    }
}
