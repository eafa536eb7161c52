/*
 * Stand-in for the platform's metric table registry: the predefined metric tables.
 */
package com.mileren.metrics.hsqldb;

import java.util.Arrays;
import java.util.Collection;

public class SystemMetricsManager {
    public static Collection<SystemMetrics> getSystemMetricTables() {
        return Arrays.asList(PredefinedSystemMetrics.values());
    }
}
