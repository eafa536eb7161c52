/*
 * Stand-in for a grid container (a JVM hosting service instances) on a host, with its figures: CPU
 * use and heap use as fractions of 1 and heap in bytes. Its id is "<host>-<pid>".
 */
package org.openspaces.admin.gsc;

import org.openspaces.admin.dump.DumpProvider;

public class GridServiceContainer implements DumpProvider {
    private String host;
    private long pid;
    private double cpu;
    private long heapUsed;
    private long heapMax;

    public String getId() {
        return host + "-" + pid;
    }

    public String getHost() {
        return host;
    }

    public double getCpu() {
        return cpu;
    }

    public long getHeapUsed() {
        return heapUsed;
    }

    public long getHeapMax() {
        return heapMax;
    }

    @Override
    public String getUid() {
        return "gsc-" + getId();
    }

    @Override
    public String describe() {
        return "container " + getId() + " on host " + host + ", pid " + pid + ", heap " + heapUsed + "/" + heapMax;
    }
}
