/*
 * Pairs a partition id with a read count for a data type. SpaceTypeStatistics sorts these by
 * getPartitionId.
 */
package com.mileren.newwebui.websockets.events.spaces;

public class SpaceDataTypesReadCount {

    private Integer partitionId;
    private Long count;

    public SpaceDataTypesReadCount(Integer partitionId, Long count) {
        super();
        this.partitionId = partitionId;
        this.count = count;
    }

    public Integer getPartitionId() {
        return partitionId;
    }

}
