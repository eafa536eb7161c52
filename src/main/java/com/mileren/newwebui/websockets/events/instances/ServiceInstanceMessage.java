/*
 * Describes one service instance for the web UI: identity and host fields, heap maximum, RAM, CPU
 * and redo log usage, alert flags and partition status. The short constructor builds an
 * identity-only message by delegating to the full one with every other argument null. The full
 * constructor rounds the three percentage values through WebUiUtils.decimalFormatter and stores
 * everything else as given. toString lists every field in one string.
 */
package com.mileren.newwebui.websockets.events.instances;

import com.mileren.newwebui.utils.WebUiUtils;

public class ServiceInstanceMessage {

	private String id;
	private String hostId;
	private String hostAddress;
	private String pid;
	private String mode;
	private Double ramUsagePercent;
	private Long ramUsageBytes;
	private Long memoryHeapMaxInBytes;
	private Double cpuUsagePercent;
	private Double redologSizePercent;
	private Long redologSize;
	private Boolean ramAlert;
	private Boolean cpuAlert;
	private Boolean replRedologAlert;
	private Long maxRedoLogCapacity;
	private String partitionStatus;
	private String partitionStatusDescription;

	/**
	 * Passes id, host id, host address, pid and heap maximum through and sets the twelve remaining
	 * arguments to null, so mode, usage, alerts and partition status all stay null.
	 */
	public ServiceInstanceMessage(String id, String hostId, String hostAddress, String pid, Long memoryHeapMaxInBytes) {
		this(id, hostId, hostAddress, pid, memoryHeapMaxInBytes, null, null, null, null, null, null, null, null, null, null, null, null);
	}

	public ServiceInstanceMessage(String id, String hostId, String hostAddress, String pid, Long memoryHeapMaxInBytes, String mode, Double ramUsagePercent, Long ramUsageBytes,
			Double cpuUsagePercent, Double redologSizePercent, Long redologSize, Long maxRedoLogCapacity, Boolean ramAlert, Boolean cpuAlert, Boolean replRedologAlert, String partitionStatus,
			String partitionStatusDescription) {
		super();
		this.id = id;
		this.hostId = hostId;
		this.hostAddress = hostAddress;
		this.pid = pid;
		this.memoryHeapMaxInBytes = memoryHeapMaxInBytes;
		this.mode = mode;

		// A null or NaN percentage is left null rather than rounded. For example, a
		// cpuUsagePercent of Double.NaN keeps the field null, while 0.0 is stored as a rounded
		// zero.
		if (ramUsagePercent != null && !Double.isNaN(ramUsagePercent)) {
			// Formatting and then parsing back keeps only the digits the shared formatter writes;
			// CPU and redo log percentages below go through the same step.
			this.ramUsagePercent = Double.parseDouble(WebUiUtils.decimalFormatter.format(ramUsagePercent));
		}

		if (cpuUsagePercent != null && !Double.isNaN(cpuUsagePercent)) {
			this.cpuUsagePercent = Double.parseDouble(WebUiUtils.decimalFormatter.format(cpuUsagePercent));
		}

		if (redologSizePercent != null && !Double.isNaN(redologSizePercent)) {
			this.redologSizePercent = Double.parseDouble(WebUiUtils.decimalFormatter.format(redologSizePercent));
		}

		// Byte counts, redo log capacity, alert flags and partition status are stored as given,
		// with no rounding or null checks.
		this.ramUsageBytes = ramUsageBytes;
		this.redologSize = redologSize;
		this.cpuAlert = cpuAlert;
		this.ramAlert = ramAlert;
		this.replRedologAlert = replRedologAlert;
		this.maxRedoLogCapacity = maxRedoLogCapacity;
		this.partitionStatus = partitionStatus;
		this.partitionStatusDescription = partitionStatusDescription;

	}

	@Override
	public String toString() {
		return "ServiceInstanceMessage{" +
				"id='" + id + '\'' +
				", hostId='" + hostId + '\'' +
				", hostAddress='" + hostAddress + '\'' +
				", pid='" + pid + '\'' +
				", mode='" + mode + '\'' +
				", ramUsagePercent=" + ramUsagePercent +
				", ramUsageBytes=" + ramUsageBytes +
				", memoryHeapMaxInBytes=" + memoryHeapMaxInBytes +
				", cpuUsagePercent=" + cpuUsagePercent +
				", redologSizePercent=" + redologSizePercent +
				", redologSize=" + redologSize +
				", maxRedoLogCapacity=" + maxRedoLogCapacity +
				", ramAlert=" + ramAlert +
				", cpuAlert=" + cpuAlert +
				", replRedologAlert=" + replRedologAlert +
				", partitionStatus='" + partitionStatus + '\'' +
				", partitionStatusDescription='" + partitionStatusDescription + '\'' +
				'}';
	}

}
