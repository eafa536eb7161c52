/*
 * Collects, for one processing unit name, a value per instance id for a single utilization metric;
 * values are filled in by addInstanceAvgUtilization and read back through the live map.
 */
package com.mileren.newwebui.websockets.handlers.wrappers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ServiceUtilizationAlertsWrapper {
    private String puName;
    private Map<String, Number> instancesAvgUtilization = new HashMap<>();


    public ServiceUtilizationAlertsWrapper(String puName) {
        this.puName = puName;
    }

    public String getPuName() {
        return puName;
    }

    public Map<String, Number> getInstancesAvgUtilization() {
        return instancesAvgUtilization;
    }

    public void addInstanceAvgUtilization(String puInstanceId, Number value) {
        // A second value for the same instance id replaces the first.
        instancesAvgUtilization.put(puInstanceId, value);
    }

    @Override
    public String toString() {
        return "ServiceUtilizationAlertsWrapper{" +
                "puName='" + puName + '\'' +
                ", instancesAvgUtilization=" + Arrays.toString(instancesAvgUtilization.entrySet().toArray(new Map.Entry[instancesAvgUtilization.size()]))+
                '}';
    }
}
