/*
 * Pairs a partition id with one data type's object count there. SpaceTypeStatistics sorts these by
 * getPartitionId.
 */
package com.mileren.newwebui.websockets.events.spaces;

public class SpaceDataTypeCountPerPartitions {

	private Integer partitionId;
	private Integer objectsCount;

	public SpaceDataTypeCountPerPartitions(Integer partitionId, Integer objectsCount) {
		super();
		this.partitionId = partitionId;
		this.objectsCount = objectsCount;
	}

	public Integer getPartitionId() {
		return partitionId;
	}

}
