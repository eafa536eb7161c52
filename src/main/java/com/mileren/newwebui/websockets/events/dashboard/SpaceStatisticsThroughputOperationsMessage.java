/*
 * Holds one throughput sample: a timestamp plus write, read, take and execute rates per second.
 * The constructor rounds each rate to four decimals through
 * WebUiUtils.decimalFormatterWith4DigitsAfterFloatingPoint. Any NaN rate is skipped and stays 0.0.
 */
package com.mileren.newwebui.websockets.events.dashboard;

import com.mileren.newwebui.utils.WebUiUtils;

public class SpaceStatisticsThroughputOperationsMessage {
    private long timestamp;
    private double writePerSecond;
    private double readPerSecond;
    private double takePerSecond;
    private double executePerSecond;

    public SpaceStatisticsThroughputOperationsMessage(long timestamp, double writePerSecond, double readPerSecond, double takePerSecond, double executePerSecond) {
        this.timestamp = timestamp;
        // With four decimals, 0.00012345 formats as "0.0001" and 2.71828 becomes 2.7183 after
        // parsing.
        if(!Double.isNaN(writePerSecond)){
            this.writePerSecond = Double.parseDouble(WebUiUtils.decimalFormatterWith4DigitsAfterFloatingPoint.format(writePerSecond));
        }
        if(!Double.isNaN(readPerSecond)){
            this.readPerSecond = Double.parseDouble(WebUiUtils.decimalFormatterWith4DigitsAfterFloatingPoint.format(readPerSecond));
        }
        if(!Double.isNaN(takePerSecond)){
            this.takePerSecond = Double.parseDouble(WebUiUtils.decimalFormatterWith4DigitsAfterFloatingPoint.format(takePerSecond));
        }
        if(!Double.isNaN(executePerSecond)){
            this.executePerSecond = Double.parseDouble(WebUiUtils.decimalFormatterWith4DigitsAfterFloatingPoint.format(executePerSecond));
        }
    }

    @Override
    public String toString() {
        return "SpaceStatisticsThroughputOperationsMessage{" +
                "timestamp=" + timestamp +
                ", writePerSecond=" + writePerSecond +
                ", readPerSecond=" + readPerSecond +
                ", takePerSecond=" + takePerSecond +
                ", executePerSecond=" + executePerSecond +
                '}';
    }

    /**
     * Returns the timestamp as passed in. It is the only field in this class with a getter.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
