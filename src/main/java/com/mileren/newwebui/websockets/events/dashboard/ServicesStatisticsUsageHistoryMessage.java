/*
 * Wraps a list of ServicesStatisticsUsageMessage samples. The list is stored and returned by
 * reference, not copied, and the setter replaces it.
 */
package com.mileren.newwebui.websockets.events.dashboard;

import java.util.List;

public class ServicesStatisticsUsageHistoryMessage {
    private List<ServicesStatisticsUsageMessage> values;

    public ServicesStatisticsUsageHistoryMessage(List<ServicesStatisticsUsageMessage> values) {
        this.values = values;
    }

    public List<ServicesStatisticsUsageMessage> getValues() {
        return values;
    }

    public void setValues(List<ServicesStatisticsUsageMessage> values) {
        this.values = values;
    }
}
