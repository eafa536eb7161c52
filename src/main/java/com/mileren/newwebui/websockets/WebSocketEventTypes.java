package com.mileren.newwebui.websockets;

/**
 * Event names sent to websocket clients. The client must match these strings exactly, so renaming
 * a value breaks its subscriber.
 */
public interface WebSocketEventTypes {

    /**
     * Constant names are not derived from the values: SERVICES_* and SERVICE_* differ by one
     * letter and carry different payloads.
     */
    public static final String SERVER_TIMESTAMP = "server-timestamp";
    public static final String SYSTEM_VERSION = "version";

    /**
     * Vertical bar line graph in history view showing CPU and RAM last minute
     */
    public static final String SERVICES_STATISTICS_HISTORY = "services-stats-history";
    /**
     * Service total CPU and RAM (number)
     */
    public static final String SERVICES_STATISTICS = "services-stats";
    /**
     * History line chart showing write, read, take and execute per second for each space
     */
    public static final String SPACE_OPERATIONS_THROUGHPUT_HISTORY = "space-operations-throughput-history";
    /**
     * Service's current write, read, take and execute ops per second
     */
    public static final String SPACE_OPERATIONS_THROUGHPUT = "space-operations-throughput";


    /**
     * Network bandwidth usage line graph in history task
     */
    public static final String SERVICE_STATISTICS_HISTORY = "service-stats-history";
    /**
     * Service vertical progress bars in overview task next to each service
     */
    public static final String SERVICE_STATISTICS = "service-stats";

    /**
     * CPU and RAM line graph in history task
     */
    public static final String SERVICE_MEMORY_XTEND_STATISTICS_HISTORY = "service-mx-stats-history";
    /**
     * Service vertical progress bars in overview task next to each service (Memory Xtend)
     */
    public static final String SERVICE_MEMORY_XTEND_STATISTICS = "service-mx-stats";


    /**
     * Hosts list view - horizontal progress bars
     */
    public static final String SERVICE_HOSTS_UTILIZATION = "service-hosts-utilization";

    /**
     * History line chart showing write, read, take and execute per second for each instance
     */
    public static final String SERVICE_SPACE_OPERATIONS_THROUGHPUT_HISTORY = "service-space-operations-throughput-history";
    /**
     * instances fragment view- service's current write, read, take and execute ops per second
     */
    public static final String SERVICE_SPACE_OPERATIONS_THROUGHPUT = "service-space-operations-throughput";


    /**
     * Space lifecycle and content events.
     */
    public static final String SPACE_ADDED = "space-added";
    public static final String SPACE_REMOVED = "space-removed";
    public static final String SPACE_OBJECTS_UPDATED = "space-objects-updated";

    /**
     * This value mixes an underscore into an otherwise hyphenated name. Keep it as is, since the
     * client matches the literal string.
     */
    public static final String SPACE_DATA_TYPE_READ_COUNT_UPDATED = "space-data-type_read-count-updated";

    public static final String SPACE_CACHE_HIT_UPDATED = "space-cache-hit-updated";

    /**
     * Per-instance read counts, sent as differences rather than totals.
     */
    public static final String SPACE_INSTANCES_READ_COUNT_DELTAS = "space-instances-read-count-deltas";

    /**
     * Per-instance RAM alongside the total max heap for the space.
     */
    public static final String SPACE_INSTANCES_USED_RAM = "space-instances-used-ram";
    public static final String SPACE_TOTAL_MAX_HEAP_UPDATED = "space-total-max-heap-updated";




    /**
     * Service lifecycle events.
     */
    public static final String SERVICE_ADDED = "service-added";
    public static final String SERVICE_REMOVED = "service-removed";

    public static final String SERVICE_UPDATED = "service-updated";

    /**
     * Instance membership changes, kept apart from the per-instance metric updates below.
     */
    public static final String SERVICE_INSTANCES_ADDED = "service-instances-added";
    public static final String SERVICE_INSTANCES_REMOVED = "service-instances-removed";
    /**
     *  instance-health, cpu, heap, disk-io, total-network-bandwidth, total-write-per-second, total-read-per-second, total-write-latency, total-read-latency
     */
    public static final String SERVICE_INSTANCES_UPDATED = "service-instances-updated";

}
