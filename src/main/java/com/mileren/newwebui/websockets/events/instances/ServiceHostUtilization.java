/*
 * Copies one host's utilization figures for a service from the REST client model into a flat
 * message. Every CPU and RAM percentage is rounded through WebUiUtils.decimalFormatter, while
 * names, instance counts and byte values pass through unchanged.
 */
package com.mileren.newwebui.websockets.events.instances;

import com.mileren.newwebui.utils.WebUiUtils;
import com.mileren.rest.client.java.model.ProcessingUnitHostUtilization;

public class ServiceHostUtilization {

    private String hostName;
    private String serviceName;
    private String hostAddress;

    private Integer serviceInstancesCount;
    private Integer allServicesInstancesCount;

    private Double serviceUsedCpu;
    private Double hostUsedCpu;
    private Double serviceUsedRamPercent;
    private Double hostUsedRamPercent;
    private Long serviceUsedRamBytes;
    private Long hostUsedRamBytes;
    private Long availableMemory = null;

    public ServiceHostUtilization(ProcessingUnitHostUtilization hostUtilization) {
        this.serviceName = hostUtilization.getPuName();
        this.hostName = hostUtilization.getHostName();
        this.hostAddress = hostUtilization.getHostAddress();

        this.serviceInstancesCount = hostUtilization.getPuInstancesCount();
        this.allServicesInstancesCount = hostUtilization.getAllPusInstancesCount();

        // Each percentage is formatted and parsed back, so the stored Double holds only the digits
        // the shared formatter writes; the same step repeats for host CPU and both RAM
        // percentages.
        this.serviceUsedCpu = Double.parseDouble(WebUiUtils.decimalFormatter.format(hostUtilization.getPuUsedCpu()));
        this.hostUsedCpu = Double.parseDouble(WebUiUtils.decimalFormatter.format(hostUtilization.getHostUsedCpu()));

        this.serviceUsedRamPercent = Double.parseDouble(WebUiUtils.decimalFormatter.format(hostUtilization.getPuUsedRamPercent()));
        // Unlike the service RAM percent above, the host RAM percent is divided by 100 before
        // rounding, so a source value of 45.0 is formatted from 0.45.
        this.hostUsedRamPercent = Double.parseDouble(WebUiUtils.decimalFormatter.format(hostUtilization.getHostUsedRamPercent() / 100d));
        this.serviceUsedRamBytes = hostUtilization.getPuUsedRamBytes();
        this.hostUsedRamBytes = hostUtilization.getHostUsedRamBytes();
        this.availableMemory = hostUtilization.getAvailableMemory();
    }

}
