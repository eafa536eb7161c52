/*
 * Stand-in for the grid's set of machines.
 */
package org.openspaces.admin.machine;

public class Machines {
    private final Machine[] machines;

    public Machines(Machine[] machines) {
        this.machines = machines;
    }

    public Machine[] getMachines() {
        return machines;
    }
}
