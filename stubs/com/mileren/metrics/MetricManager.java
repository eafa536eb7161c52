/*
 * Stand-in for the platform's metric manager: the configured reporters are the class names listed
 * in the setting com.gs.metrics.reporters (comma separated, none by default).
 */
package com.mileren.metrics;

import com.mileren.internal.utils.GsEnv;

import java.util.Arrays;

public class MetricManager {

    public static MetricManager acquire() {
        return new MetricManager();
    }

    public boolean isMetricReporterDefined(String className) {
        return Arrays.stream(GsEnv.property("com.gs.metrics.reporters").get("").split(","))
                .map(String::trim).anyMatch(className::equals);
    }
}
