/*
 * Holds one space's utilization record with its instances and the caller's metrics: read-count
 * deltas, RAM utilization, a cache hit percentage and per-data-type read counts. Instances are
 * keyed "<id>~<containerId>", the same way as in the processing unit wrapper. The metric maps are
 * stored as the references the constructor receives and returned as they are. The constructor
 * builds instance keys itself, while the add, update, remove and contains methods expect keys
 * already made by createKey.
 */
package com.mileren.newwebui.websockets.handlers.wrappers;

import com.mileren.rest.client.java.model.SpaceInstance;
import com.mileren.rest.client.java.model.SpaceUtilization;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedSpaceWrapper {
    private static Logger _logger = LoggerFactory.getLogger(ExtendedSpaceWrapper.class.getName());

    private SpaceUtilization spaceUtilization;
    private Map<String, SpaceInstance> instancesMap = new HashMap<>();
    private Map<String, Long> readCountsDelta;
    private Map<String, Number> ramUtilization;
    private Double cacheHitPercent;
    /**
     * Each outer string key maps to an inner map with Integer keys; this wrapper only stores and
     * returns it and never reads inside.
     */
    private Map<String,Map<Integer,Long>> dataTypesReadCounts;



    public ExtendedSpaceWrapper(SpaceUtilization spaceUtilization, Collection<SpaceInstance> instances,
                                Map<String, Long> readCountsDelta, Map<String, Number> ramUtilization,
                                Double cacheHitPercent, Map<String,Map<Integer,Long>> dataTypesReadCounts) {
        this.spaceUtilization = spaceUtilization;
        this.readCountsDelta = readCountsDelta;
        this.ramUtilization = ramUtilization;
        this.cacheHitPercent = cacheHitPercent;
        this.dataTypesReadCounts = dataTypesReadCounts;
        // A null collection leaves instancesMap empty; duplicate keys keep the last instance.
        if (instances != null) {
            for (SpaceInstance spaceInstance : instances) {
                addInstance(spaceInstance);
            }
        }
    }

    public Collection<SpaceInstance> getInstancesCollection() {
        return instancesMap.values();
    }

    public Map<String, SpaceInstance> getInstances(){
        // The internal map is returned directly, so callers that change it change this wrapper's
        // instances.
        return instancesMap;
    }

    public SpaceUtilization getSpaceUtlization() {
        return spaceUtilization;
    }

    public void addInstances(Map<String, SpaceInstance> newSpaceInstances) {
        instancesMap.putAll(newSpaceInstances);
    }

    public void removeInstances(Collection<String> removedInstanceMap) {
        for (String instanceId : removedInstanceMap) {
            instancesMap.remove(instanceId);
        }
    }

    public void updateInstances(Map<String, SpaceInstance> updatedInstances) {
        Set<Map.Entry<String,SpaceInstance>> updatedInstanceEntries = updatedInstances.entrySet();
        for (Map.Entry<String, SpaceInstance> entry : updatedInstanceEntries) {
            instancesMap.put(entry.getKey(), entry.getValue());
        }
    }

    public boolean containsSpaceInstance(String spaceInstanceId) {
        return instancesMap.containsKey(spaceInstanceId);
    }

    private void addInstance(SpaceInstance spaceInstance) {
        instancesMap.put(createKey(spaceInstance), spaceInstance);
    }

    public static String createKey(SpaceInstance spaceInstance) {
        // Example: id "s1" with container id "c2" gives "s1~c2", the same format as the processing
        // unit wrapper's keys.
        return createKey(spaceInstance.getId(), spaceInstance.getContainerId());
    }

    private static String createKey(String  instanceId, String containerId) {
        return instanceId + "~" + containerId;
    }

    public Map<String, Long> getReadCountsDelta() {
        return readCountsDelta;
    }

    public Map<String, Number> getRamUtilization() {
        return ramUtilization;
    }

    public Double getCacheHitPercent() {
        return cacheHitPercent;
    }

    public Map<String, Map<Integer, Long>> getDataTypesReadCounts() {
        return dataTypesReadCounts;
    }
}
