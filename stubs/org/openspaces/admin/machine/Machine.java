/*
 * Stand-in for one machine of the grid: its names, its figures (CPU use as a fraction of 1,
 * memory in bytes) and the managers that run on it.
 */
package org.openspaces.admin.machine;

import org.openspaces.admin.gsm.GridServiceManager;
import org.openspaces.admin.gsm.GridServiceManagers;

import java.util.ArrayList;
import java.util.List;

public class Machine {
    private String hostName;
    private String hostAddress;
    private double cpu;
    private long memoryTotal;
    private long memoryUsed;
    private List<GridServiceManager> managers = new ArrayList<>();

    public String getHostName() {
        return hostName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public double getCpu() {
        return cpu;
    }

    public long getMemoryTotal() {
        return memoryTotal;
    }

    public long getMemoryUsed() {
        return memoryUsed;
    }

    public GridServiceManagers getGridServiceManagers() {
        for (GridServiceManager manager : managers) {
            manager.setHostName(hostName);
        }
        return new GridServiceManagers(managers.toArray(new GridServiceManager[0]));
    }
}
