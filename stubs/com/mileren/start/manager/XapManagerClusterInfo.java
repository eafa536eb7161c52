/*
 * Stand-in for the platform's manager cluster: the managers' hosts come from the setting
 * com.gs.manager.servers (comma separated, none by default); the current one is the first whose
 * host is an address of this machine.
 */
package com.mileren.start.manager;

import com.mileren.internal.utils.GsEnv;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;

public class XapManagerClusterInfo {
    private final XapManagerConfig[] servers;

    public XapManagerClusterInfo() {
        String hosts = GsEnv.property("com.gs.manager.servers").get("").trim();
        servers = hosts.isEmpty() ? new XapManagerConfig[0] :
                Arrays.stream(hosts.split(",")).map(String::trim).map(XapManagerConfig::new).toArray(XapManagerConfig[]::new);
    }

    public boolean isEmpty() {
        return servers.length == 0;
    }

    public XapManagerConfig[] getServers() {
        return servers;
    }

    public XapManagerConfig getCurrServer() {
        for (XapManagerConfig server : servers) {
            if (isLocal(server.getHost()))
                return server;
        }
        return null;
    }

    private static boolean isLocal(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
