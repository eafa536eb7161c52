/*
 * Stand-in for a service deployed on the grid: its type, label, planned topology (partitions and
 * backups, or planned instances), running instances and, for a stateful one, its space.
 */
package org.openspaces.admin.pu;

import java.util.ArrayList;
import java.util.List;

public class ProcessingUnit {
    private String name;
    private String type;
    private String label;
    private String labelType;
    private int partitions;
    private int backups;
    private int plannedInstances;
    private List<ProcessingUnitInstance> instances = new ArrayList<>();
    private Space space;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getLabelType() {
        return labelType;
    }

    public int getPartitions() {
        return partitions;
    }

    public int getBackups() {
        return backups;
    }

    public int getPlannedInstances() {
        return plannedInstances;
    }

    public List<ProcessingUnitInstance> getInstances() {
        return instances;
    }

    public Space getSpace() {
        return space;
    }
}
