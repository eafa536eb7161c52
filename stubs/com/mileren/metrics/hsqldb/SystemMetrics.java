/*
 * Stand-in for the platform's metric table descriptor.
 */
package com.mileren.metrics.hsqldb;

public interface SystemMetrics {
    String getTableName();
}
