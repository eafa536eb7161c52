/*
 * Carries a space instance's total read count together with the ids that locate it (space,
 * partition, space instance and processing unit instance), exposed through getters only.
 */
package com.mileren.newwebui.websockets.handlers.wrappers;

public class SpaceInstanceReadOperationsCountWrapper {

    private String spaceName;
    private String spaceInstanceId;
    private String puInstanceId;
    private String partitionId;

    private Long readTotalCount;

    /**
     * partitionId is the second argument, ahead of spaceInstanceId, unlike the field order; all
     * four ids are Strings, so swapped arguments still compile.
     */
    public SpaceInstanceReadOperationsCountWrapper(String spaceName, String partitionId, String spaceInstanceId, String puInstanceId, Long readTotalCount) {
        this.spaceName = spaceName;
        this.partitionId = partitionId;
        this.spaceInstanceId = spaceInstanceId;
        this.puInstanceId = puInstanceId;
        this.readTotalCount = readTotalCount;
    }

    public String getSpaceInstanceId() {
        return spaceInstanceId;
    }

    public String getPuInstanceId() {
        return puInstanceId;
    }

    public Long getReadTotalCount() {
        return readTotalCount;
    }

    public String getPartitionId() {
        return partitionId;
    }
}
