/*
 * Bundles the instance messages of one named service into a single message. The list reference is
 * stored as passed and can be replaced through the setter.
 */
package com.mileren.newwebui.websockets.events.instances;

import java.util.List;

public class ServiceInstancesMessage {

	private List<ServiceInstanceMessage> values;
	private String name;

	public ServiceInstancesMessage(String name, List<ServiceInstanceMessage> values) {
		super();
		this.name = name;
		this.values = values;
	}

	public List<ServiceInstanceMessage> getValues() {
		return values;
	}

	public void setValues(List<ServiceInstanceMessage> values) {
		this.values = values;
	}

	public String getName() {
		return name;
	}

}
