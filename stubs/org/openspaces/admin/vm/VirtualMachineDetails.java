/*
 * Stand-in for the grid's JVM details: the process id.
 */
package org.openspaces.admin.vm;

public class VirtualMachineDetails {
    private final long pid;

    public VirtualMachineDetails(long pid) {
        this.pid = pid;
    }

    public long getPid() {
        return pid;
    }
}
