/*
 * Wraps a list of MemoryXtend statistics samples in one message object, keeping the caller's list
 * reference as passed, with a getter and setter to read or replace it.
 */
package com.mileren.newwebui.websockets.events.instances;

import java.util.List;

public class MemoryXtendStatisticsHistoryMessage {
	
	private List<MemoryXtendStatisticsMessage> values;

	public MemoryXtendStatisticsHistoryMessage(List<MemoryXtendStatisticsMessage> values) {
		this.values = values;
	}

	public List<MemoryXtendStatisticsMessage> getValues() {
		return values;
	}

	public void setValues(List<MemoryXtendStatisticsMessage> values) {
		this.values = values;
	}

}
