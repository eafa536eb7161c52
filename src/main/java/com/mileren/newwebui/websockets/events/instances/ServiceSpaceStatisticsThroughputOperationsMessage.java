/*
 * Adds the name of the service the figures belong to. The dashboard throughput superclass receives
 * the timestamp and the write, read, take and execute rates per second.
 */
package com.mileren.newwebui.websockets.events.instances;

import com.mileren.newwebui.websockets.events.dashboard.SpaceStatisticsThroughputOperationsMessage;

public class ServiceSpaceStatisticsThroughputOperationsMessage extends SpaceStatisticsThroughputOperationsMessage {

	private String serviceName;

	public ServiceSpaceStatisticsThroughputOperationsMessage(String serviceName, long timestamp, double writePerSecond, double readPerSecond, double takePerSecond, double executePerSecond) {
		super(timestamp, writePerSecond, readPerSecond, takePerSecond, executePerSecond);
		this.serviceName = serviceName;
	}

	@Override
	public String toString() {
		// Appends the service name block after the superclass text, so both sets of fields appear
		// in one string.
		return super.toString() + ", ServiceSpaceStatisticsThroughputOperationsMessage{" +
				"serviceName='" + serviceName + '\'' +
				'}';
	}
}
