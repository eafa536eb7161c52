/*
 * Stand-in for a set of grid managers.
 */
package org.openspaces.admin.gsm;

public class GridServiceManagers {
    private final GridServiceManager[] managers;

    public GridServiceManagers(GridServiceManager[] managers) {
        this.managers = managers;
    }

    public GridServiceManager[] getManagers() {
        return managers;
    }
}
