/*
 * Stand-in for the platform's HSQLDB metrics reporter, which writes the metric tables; only its
 * class name is used here.
 */
package com.mileren.metrics.hsqldb;

public class HsqlDbReporter {
}
