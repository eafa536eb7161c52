/*
 * Stand-in for one manager of the platform's cluster: its host and its admin REST port, taken from
 * the setting com.gs.manager.rest.port (default 8090).
 */
package com.mileren.start.manager;

import com.mileren.internal.utils.GsEnv;

public class XapManagerConfig {
    private final String host;

    public XapManagerConfig(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public String getAdminRest() {
        return GsEnv.property("com.gs.manager.rest.port").get("8090");
    }

    public String getAdminRestUrl(String adminRest) {
        return "http://" + host + ":" + adminRest;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XapManagerConfig && host.equals(((XapManagerConfig) o).host);
    }

    @Override
    public int hashCode() {
        return host.hashCode();
    }
}
