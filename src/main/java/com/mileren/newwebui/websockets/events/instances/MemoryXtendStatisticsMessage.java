/*
 * Carries one MemoryXtend usage sample for a named service: a timestamp, a usage percentage and a
 * byte count. Only the timestamp has a getter.
 */
package com.mileren.newwebui.websockets.events.instances;

import com.mileren.newwebui.utils.WebUiUtils;

public class MemoryXtendStatisticsMessage {
	private String serviceName;
	private long timestamp;
	private double usagePercent;
	private long usageBytes;

	public MemoryXtendStatisticsMessage(String serviceName, long timestamp, double usagePercent,
			long usageBytes) {
		super();
		this.serviceName = serviceName;
		this.timestamp = timestamp;
		this.usageBytes = usageBytes;
		// A NaN percentage skips rounding and leaves usagePercent at its default 0.0. Any other
		// value is formatted with WebUiUtils.decimalFormatter and parsed back, so it keeps only
		// the digits that formatter writes.
		if (!Double.isNaN(usagePercent)) {
			this.usagePercent = Double.parseDouble(WebUiUtils.decimalFormatter.format(usagePercent));
		}
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "MemoryXtendStatisticsMessage{" +
				"serviceName=" + serviceName +
				", timestamp=" + timestamp +
				", usagePercent=" + usagePercent +
				", usageBytes=" + usageBytes +
				'}';
	}
}
