/*
 * Stand-in for one running instance of a grid service: its partition and backup number (for a
 * partitioned service), the container it runs in, its health and its redo log figures.
 */
package org.openspaces.admin.pu;

public class ProcessingUnitInstance {
    private Integer partition;
    private int backup;
    private String container;
    private boolean healthy = true;
    private Long redoLogSize;
    private Long maxRedoLogCapacity;

    public Integer getPartition() {
        return partition;
    }

    public int getBackup() {
        return backup;
    }

    public String getContainer() {
        return container;
    }

    public boolean isHealthy() {
        return healthy;
    }

    public Long getRedoLogSize() {
        return redoLogSize;
    }

    public Long getMaxRedoLogCapacity() {
        return maxRedoLogCapacity;
    }
}
