/*
 * Holds one processing unit from REST with its alert counts, CPU and RAM usage, five alert
 * wrappers and a map of its instances keyed by instance id and container id. The constructor keys
 * instances through createKey. addInstances, updateInstances, removeInstances and
 * containsServiceInstance take keys as given, so callers must build them with the public createKey
 * to hit the same entries. updateWrappers lets a newly built wrapper refresh only the alert
 * wrappers of an existing one, leaving counts, usage and instances in place.
 */
package com.mileren.newwebui.websockets.handlers.wrappers;

import com.mileren.rest.client.java.model.ExtendedProcessingUnit;
import com.mileren.rest.client.java.model.ProcessingUnitInstanceUtilization;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedProcessingUnitWrapper {
    private static Logger _logger = LoggerFactory.getLogger(ExtendedProcessingUnitWrapper.class.getName());

    private ExtendedProcessingUnit processingUnit;
    private int cpuAlertsCount;
    private int ramAlertsCount;
    private int redologAlertsCount;
    private double usedCpu;
    private double usedRamPercent;
    private long usedRamInBytes;
    private ServiceUtilizationAlertsWrapper cpuUtilizationAlertsWrapper;
    private ServiceUtilizationAlertsWrapper ramUtilizationPercentAlertsWrapper;
    private ServiceUtilizationAlertsWrapper ramUtilizationBytesAlertsWrapper;
    private ServiceUtilizationAlertsWrapper replicationRedoLogUsedPercentAlertsWrapper;
    private ServiceUtilizationAlertsWrapper replicationRedoLogSizeAlertsWrapper;

    /**
     * A HashMap, so iteration order is unspecified; each key has the form
     * "<instanceId>~<containerId>".
     */
    private Map<String, ProcessingUnitInstanceUtilization> instancesMap = new HashMap<>();

    public ExtendedProcessingUnitWrapper(ExtendedProcessingUnit processingUnit, int cpuAlertsCount,
                                         int ramAlertsCount, int redologAlertsCount, double usedCpu, double usedRamPercent,
                                         long usedRamInBytes, ServiceUtilizationAlertsWrapper cpuUtilizationAlertsWrapper,
                                         ServiceUtilizationAlertsWrapper ramUtilizationPercentAlertsWrapper,
                                         ServiceUtilizationAlertsWrapper ramUtilizationBytesAlertsWrapper,
                                         ServiceUtilizationAlertsWrapper replicationRedoLogUsedPercentAlertsWrapper,
                                         ServiceUtilizationAlertsWrapper replicationRedoLogSizeAlertsWrapper,
                                         Collection<ProcessingUnitInstanceUtilization> instanceUtilizations) {
        this.processingUnit = processingUnit;
        this.cpuAlertsCount = cpuAlertsCount;
        this.ramAlertsCount = ramAlertsCount;
        this.redologAlertsCount = redologAlertsCount;
        this.usedCpu = usedCpu;
        this.usedRamPercent = usedRamPercent;
        this.usedRamInBytes = usedRamInBytes;
        this.cpuUtilizationAlertsWrapper = cpuUtilizationAlertsWrapper;
        this.ramUtilizationPercentAlertsWrapper = ramUtilizationPercentAlertsWrapper;
        this.ramUtilizationBytesAlertsWrapper = ramUtilizationBytesAlertsWrapper;
        this.replicationRedoLogUsedPercentAlertsWrapper = replicationRedoLogUsedPercentAlertsWrapper;
        this.replicationRedoLogSizeAlertsWrapper = replicationRedoLogSizeAlertsWrapper;
        // A null collection leaves the map empty; two instances that yield the same key keep only
        // the later one.
        if (instanceUtilizations != null) {
            for (ProcessingUnitInstanceUtilization instanceUtilization : instanceUtilizations) {
                addInstance(instanceUtilization);
            }
        }
    }

    public Collection<ProcessingUnitInstanceUtilization> getInstancesCollection() {
        // Returns the map's live values view, so later adds and removals show through it, and
        // removing from the view removes from this wrapper.
        return instancesMap.values();
    }

    public Map<String, ProcessingUnitInstanceUtilization> getInstances(){
        // Returns the internal map itself, not a copy, so changes made through it change this
        // wrapper.
        return instancesMap;
    }

    public ExtendedProcessingUnit getProcessingUnit() {
        return processingUnit;
    }

    public int getCpuAlertsCount() {
        return cpuAlertsCount;
    }

    public int getRamAlertsCount() {
        return ramAlertsCount;
    }

    public int getRedologAlertsCount() {
        return redologAlertsCount;
    }

    public double getUsedCpu() {
        return usedCpu;
    }

    public double getUsedRamPercent() {
        return usedRamPercent;
    }

    public long getUsedRamInBytes() {
        return usedRamInBytes;
    }

    @Override
    public String toString() {
        // Leaves out the alert wrappers and the instances, so log lines show only the unit and its
        // summary numbers.
        return "ExtendedProcessingUnitWrapper{" +
                "processingUnit=" + processingUnit +
                ", cpuAlertsCount=" + cpuAlertsCount +
                ", ramAlertsCount=" + ramAlertsCount +
                ", redologAlertsCount=" + redologAlertsCount +
                ", usedCpu=" + usedCpu +
                ", usedRamPercent=" + usedRamPercent +
                ", usedRamInBytes=" + usedRamInBytes +
                '}';
    }

    public void addInstances(Map<String, ProcessingUnitInstanceUtilization> newServiceInstances) {
        // Entries in the argument replace existing entries with the same key; a null map makes
        // putAll throw NullPointerException.
        instancesMap.putAll(newServiceInstances);
    }

    public void removeInstances(Collection<String> removedInstanceMap) {
        // Ids that are not present are ignored, since HashMap.remove on a missing key changes
        // nothing.
        for (String instanceId : removedInstanceMap) {
            instancesMap.remove(instanceId);
        }
    }

    public void updateInstances(Map<String, ProcessingUnitInstanceUtilization> updatedInstances) {
        // Each entry is put whether or not its key already exists, so unknown keys are added
        // rather than skipped, with the same effect as putAll.
        Set<Map.Entry<String,ProcessingUnitInstanceUtilization>> updatedInstanceEntries = updatedInstances.entrySet();
        for (Map.Entry<String, ProcessingUnitInstanceUtilization> entry : updatedInstanceEntries) {
            instancesMap.put(entry.getKey(), entry.getValue());
        }
    }

    public boolean containsServiceInstance(String serviceInstanceId) {
        return instancesMap.containsKey(serviceInstanceId);
    }

    private void addInstance(ProcessingUnitInstanceUtilization processingUnitInstanceUtilization) {
        instancesMap.put(createKey(processingUnitInstanceUtilization), processingUnitInstanceUtilization);
    }

    public static String createKey(ProcessingUnitInstanceUtilization puInstanceUtilization) {
        // Example: an instance with id "pu1" and container id "c7" gets the key "pu1~c7"; a null
        // id gives "null~c7" through string concatenation.
        return createKey(puInstanceUtilization.getId(), puInstanceUtilization.getContainerId());
    }

    private static String createKey(String instanceId, String containerId) {
        return instanceId + "~" + containerId;
    }


    public ServiceUtilizationAlertsWrapper getCpuUtilizationAlertsWrapper() {
        return cpuUtilizationAlertsWrapper;
    }

    public ServiceUtilizationAlertsWrapper getRamUtilizationPercentAlertsWrapper() {
        return ramUtilizationPercentAlertsWrapper;
    }

    public ServiceUtilizationAlertsWrapper getRamUtilizationBytesAlertsWrapper() {
        return ramUtilizationBytesAlertsWrapper;
    }

    public ServiceUtilizationAlertsWrapper getReplicationRedoLogUsedPercentAlertsWrapper() {
        return replicationRedoLogUsedPercentAlertsWrapper;
    }

    public ServiceUtilizationAlertsWrapper getReplicationRedoLogSizeAlertsWrapper() {
        return replicationRedoLogSizeAlertsWrapper;
    }

    public void updateWrappers(ExtendedProcessingUnitWrapper wrapper) {
        // Copies references, not contents, so both wrappers then share the same alert wrapper
        // objects; counts, used values, the processing unit and the instances are not touched.
        this.cpuUtilizationAlertsWrapper = wrapper.getCpuUtilizationAlertsWrapper();
        this.ramUtilizationBytesAlertsWrapper = wrapper.getRamUtilizationBytesAlertsWrapper();
        this.ramUtilizationPercentAlertsWrapper = wrapper.getRamUtilizationPercentAlertsWrapper();
        this.replicationRedoLogSizeAlertsWrapper = wrapper.getReplicationRedoLogSizeAlertsWrapper();
        this.replicationRedoLogUsedPercentAlertsWrapper = wrapper.getReplicationRedoLogUsedPercentAlertsWrapper();

    }
}
