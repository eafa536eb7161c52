/*
 * Extends the dashboard usage message with a service name and maximum heap size. The timestamp,
 * CPU and RAM figures go to the superclass constructor, and only the two added fields are stored
 * here.
 */
package com.mileren.newwebui.websockets.events.instances;

import com.mileren.newwebui.websockets.events.dashboard.ServicesStatisticsUsageMessage;

public class ServiceStatisticsUsageMessage extends ServicesStatisticsUsageMessage {

	private String serviceName;
	private long memoryHeapMax;

	public ServiceStatisticsUsageMessage(String serviceName, long timestamp, double cpuUsagePercent, double ramUsagePercent, long ramUsageBytes, long memoryHeapMax) {
		super(timestamp, cpuUsagePercent, ramUsagePercent, ramUsageBytes);
		this.serviceName = serviceName;
		this.memoryHeapMax = memoryHeapMax;
	}

}
