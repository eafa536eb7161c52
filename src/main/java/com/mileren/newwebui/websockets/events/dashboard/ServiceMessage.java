/*
 * Holds a snapshot of one service: its name, type and labels, planned and actual instance counts,
 * counts of problem partitions, RAM, CPU and redolog alert counts, a severity string, and CPU and
 * RAM usage. The full constructor copies every value and rounds the two usage figures to two
 * decimals through WebUiUtils.decimalFormatter. A name-only constructor leaves the other fields at
 * Java defaults. toString lists every field.
 */
package com.mileren.newwebui.websockets.events.dashboard;

import com.mileren.newwebui.utils.WebUiUtils;

public class ServiceMessage {
    private String name;
    private String serviceType;
    private String serviceLabel;
    private String serviceLabelType;
    private int plannedNumberOfInstances;
    private int actualNumberOfInstances;
    private int disconnectedPartitionsCount;
    private int naPartitionsCount;
    private int unhealthyPartitionsCount;
    private int ramAlertsCount;
    private int cpuAlertsCount;
    private int redologAlertsCount;
    private String severity;

    private double usedCpu;
    private double usedRamPercent;

    /**
     * Only the name is set here. The strings stay null, and every count and usage figure stays
     * zero.
     */
    public ServiceMessage(String name) {
        this.name = name;
    }

    public ServiceMessage(String name, String serviceType, String serviceLabel, String serviceLabelType, int plannedNumberOfInstances, int actualNumberOfInstances, int disconnectedPartitionsCount, int naPartitionsCount, int unhealthyPartitionsCount,
                          int ramAlertsCount, int cpuAlertsCount, int redologAlertsCount, String severity, double usedCpu, double usedRamPercent) {
        this.name = name;
        this.serviceType = serviceType;
        this.serviceLabel = serviceLabel;
        this.serviceLabelType = serviceLabelType;
        this.plannedNumberOfInstances = plannedNumberOfInstances;
        this.actualNumberOfInstances = actualNumberOfInstances;
        this.disconnectedPartitionsCount = disconnectedPartitionsCount;
        this.naPartitionsCount = naPartitionsCount;
        this.unhealthyPartitionsCount = unhealthyPartitionsCount;
        this.ramAlertsCount = ramAlertsCount;
        this.cpuAlertsCount = cpuAlertsCount;
        this.redologAlertsCount = redologAlertsCount;
        this.severity = severity;
        // Formatting and then parsing rounds to two decimals, so 37.456 becomes the text "37.46"
        // and then the double 37.46. A NaN input skips this step and leaves the field at 0.0.
        if(!Double.isNaN(usedCpu)){
            this.usedCpu = Double.parseDouble(WebUiUtils.decimalFormatter.format(usedCpu));
        }
        // The RAM percentage is rounded the same way, so 80.1 formats as "80.10" and parses back
        // to 80.1.
        if(!Double.isNaN(usedRamPercent)){
            this.usedRamPercent = Double.parseDouble(WebUiUtils.decimalFormatter.format(usedRamPercent));
        }
    }

    /**
     * The usage figures print after rounding, so they can differ from the values passed to the
     * constructor.
     */
    @Override
    public String toString() {
        return "ServiceMessage{" +
                "name='" + name + '\'' +
                ", serviceType='" + serviceType + '\'' +
                ", serviceLabel='" + serviceLabel + '\'' +
                ", serviceLabelType='" + serviceLabelType + '\'' +
                ", plannedNumberOfInstances=" + plannedNumberOfInstances +
                ", actualNumberOfInstances=" + actualNumberOfInstances +
                ", disconnectedPartitionsCount=" + disconnectedPartitionsCount +
                ", naPartitionsCount=" + naPartitionsCount +
                ", unhealthyPartitionsCount=" + unhealthyPartitionsCount +
                ", ramAlertsCount=" + ramAlertsCount +
                ", cpuAlertsCount=" + cpuAlertsCount +
                ", redologAlertsCount=" + redologAlertsCount +
                ", severity='" + severity + '\'' +
                ", usedCpu='" + usedCpu + '\'' +
                ", usedRamPercent='" + usedRamPercent + '\'' +
                '}';
    }
}
