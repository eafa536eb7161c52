/*
 * Groups the per-host utilization of one service by converting each REST model entry into a
 * ServiceHostUtilization, keeping the input order.
 */
package com.mileren.newwebui.websockets.events.instances;

import com.mileren.rest.client.java.model.ProcessingUnitHostUtilization;

import java.util.ArrayList;
import java.util.List;

public class ServiceHostsUtilization {
    private String serviceName;
    private List<ServiceHostUtilization> values;

    public ServiceHostsUtilization(String serviceName, List<ProcessingUnitHostUtilization> serviceHostUtilizations) {
        this.serviceName = serviceName;
        // The list is sized to the input count. A null input list throws a NullPointerException
        // here.
        values = new ArrayList<>(serviceHostUtilizations.size());
        for (ProcessingUnitHostUtilization serviceHostUtilization : serviceHostUtilizations) {
            values.add(new ServiceHostUtilization(serviceHostUtilization));
        }
    }
}
