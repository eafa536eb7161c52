/*
 * Stand-in for a grid manager process on a machine.
 */
package org.openspaces.admin.gsm;

import org.openspaces.admin.dump.DumpProvider;
import org.openspaces.admin.vm.VirtualMachine;

public class GridServiceManager implements DumpProvider {
    private long pid;
    private transient String hostName;

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public VirtualMachine getVirtualMachine() {
        return new VirtualMachine(pid);
    }

    @Override
    public String getUid() {
        return "gsm-" + hostName + "-" + pid;
    }

    @Override
    public String describe() {
        return "manager on host " + hostName + ", pid " + pid;
    }
}
