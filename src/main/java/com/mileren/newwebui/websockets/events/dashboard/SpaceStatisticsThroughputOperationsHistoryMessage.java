/*
 * Wraps a list of SpaceStatisticsThroughputOperationsMessage samples by reference. The constructor
 * and setter store the given list, and the getter returns that same list.
 */
package com.mileren.newwebui.websockets.events.dashboard;

import java.util.List;

public class SpaceStatisticsThroughputOperationsHistoryMessage {
    private List<SpaceStatisticsThroughputOperationsMessage> values;

    public SpaceStatisticsThroughputOperationsHistoryMessage(List<SpaceStatisticsThroughputOperationsMessage> values) {
        this.values = values;
    }

    public List<SpaceStatisticsThroughputOperationsMessage> getValues() {
        return values;
    }

    public void setValues(List<SpaceStatisticsThroughputOperationsMessage> values) {
        this.values = values;
    }
}
