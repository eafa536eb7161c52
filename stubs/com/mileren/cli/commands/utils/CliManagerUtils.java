/*
 * Stand-in for the platform's CLI utilities: the planned number of instances of a topology.
 */
package com.mileren.cli.commands.utils;

import com.mileren.rest.client.java.model.ProcessingUnitTopology;

public class CliManagerUtils {
    /**
     * Partitions times (1 + backups) for a partitioned topology, else the planned instances.
     */
    public static int getPlannedInstances(ProcessingUnitTopology topology) {
        if (topology.getPartitions() != null && topology.getPartitions() > 0) {
            int backups = topology.getBackupsPerPartition() != null ? topology.getBackupsPerPartition() : 0;
            return topology.getPartitions() * (1 + backups);
        }
        return topology.getInstances() != null ? topology.getInstances() : 0;
    }
}
