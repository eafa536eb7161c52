/*
 * Stand-in for the platform's predefined metrics. Each metric is one table, named as the constant,
 * with the columns TIME, VALUE, HOST, PID, PU_NAME, PU_INSTANCE_ID, SPACE_NAME, SPACE_INSTANCE_ID,
 * SPACE_ACTIVE and DATA_TYPE_NAME (see README).
 */
package com.mileren.metrics.hsqldb;

public enum PredefinedSystemMetrics implements SystemMetrics {
    PROCESS_CPU_USED_PERCENT,
    JVM_MEMORY_HEAP_USED_PERCENT,
    JVM_MEMORY_HEAP_USED_BYTES,
    SPACE_REPLICATION_REDO_LOG_USED_PERCENT,
    SPACE_REPLICATION_REDO_LOG_SIZE,
    SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT,
    SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL,
    SPACE_BLOBSTORE_CACHE_HIT_PERCENT,
    SPACE_DATA_READ_COUNT,
    SPACE_OPERATIONS_READ_TOTAL,
    SPACE_OPERATIONS_READ_MULTIPLE_TOTAL,
    SPACE_TP_WRITE,
    SPACE_TP_READ,
    SPACE_TP_READ_MULTIPLE,
    SPACE_TP_TAKE,
    SPACE_TP_TAKE_MULTIPLE,
    SPACE_TP_EXECUTE;

    @Override
    public String getTableName() {
        return name();
    }
}
