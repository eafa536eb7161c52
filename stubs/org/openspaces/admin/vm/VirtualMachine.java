/*
 * Stand-in for one JVM of the grid, with its figures: CPU use and heap use as described.
 */
package org.openspaces.admin.vm;

public class VirtualMachine {
    private final VirtualMachineDetails details;

    public VirtualMachine(long pid) {
        this.details = new VirtualMachineDetails(pid);
    }

    public VirtualMachineDetails getDetails() {
        return details;
    }
}
