package com.mileren.newwebui.websockets.events.spaces;

public class SpaceObjectTypeProperties {

	private String name;
	private String objectType;
	
	public SpaceObjectTypeProperties(String name, String objectType) {
		super();
		this.name = name;
		this.objectType = objectType;
	}
	
}
