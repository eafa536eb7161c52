/*
 * Holds one usage sample: a timestamp, CPU and RAM percentages rounded to two decimals, and RAM
 * bytes kept exactly as given. A NaN percentage is not rounded and stays 0.0.
 */
package com.mileren.newwebui.websockets.events.dashboard;

import com.mileren.newwebui.utils.WebUiUtils;

public class ServicesStatisticsUsageMessage {
    private long timestamp;
    private double cpuUsagePercent;
    private double ramUsagePercent;
    private long ramUsageBytes;

    public ServicesStatisticsUsageMessage(long timestamp, double cpuUsagePercent, double ramUsagePercent, long ramUsageBytes) {
        this.timestamp = timestamp;
        this.ramUsageBytes = ramUsageBytes;
        // The value passes through "0.00" and back, so 12.3456 becomes 12.35. RAM gets the same
        // step below.
        if(!Double.isNaN(cpuUsagePercent)){
            this.cpuUsagePercent = Double.parseDouble(WebUiUtils.decimalFormatter.format(cpuUsagePercent));
        }
        if(!Double.isNaN(ramUsagePercent)){
            this.ramUsagePercent = Double.parseDouble(WebUiUtils.decimalFormatter.format(ramUsagePercent));
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "ServicesStatisticsUsageMessage{" +
                "timestamp=" + timestamp +
                ", cpuUsagePercent=" + cpuUsagePercent +
                ", ramUsagePercent=" + ramUsagePercent +
                ", ramUsageBytes=" + ramUsageBytes +
                '}';
    }
}
