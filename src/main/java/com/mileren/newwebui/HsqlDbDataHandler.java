/*
 * Builds SQL text for time-windowed metric queries over HSQLDB tables, runs it through prepared
 * statements cached per query text, and reshapes the rows into maps keyed by bucket time, by
 * host:pid, by service, or by space and partition. Each public getter picks a prebuilt query or
 * builds one, fixes a start time (usually now minus a window), and delegates to a synchronized
 * reader. The reader obtains its statement from getPreparedStatement, mostly through executeQuery.
 * The statement cache is static state shared by every reader, so binding, execution and reading
 * all happen under the class lock. SQL errors caught by the readers are logged and yield an empty
 * or partial map rather than an exception.
 */
package com.mileren.newwebui;

import com.mileren.metrics.MetricManager;
import com.mileren.metrics.hsqldb.HsqlDbReporter;
import com.mileren.metrics.hsqldb.PredefinedSystemMetrics;
import com.mileren.newwebui.utils.Constants;
import com.mileren.newwebui.utils.Constants.ValueType;
import com.mileren.newwebui.websockets.WebSocketEventTypes;
import com.mileren.newwebui.websockets.handlers.wrappers.ServiceUtilizationAlertsWrapper;
import com.mileren.newwebui.websockets.handlers.wrappers.SpaceInstanceReadOperationsCountWrapper;
import com.mileren.start.SystemBoot;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for retrieving metric data from the HSQLDB metrics database for the web UI.
 *
 */
public class HsqlDbDataHandler implements WebSocketEventTypes {

    /*The delimeter between the partition id and backup id(that comes with the spaceInstanceId metric)*/
    private static final String PARTITION_ID_DELIMETER = "_";
    /**
     * Width in seconds of the buckets that the history queries round TIME down to. With 5,
     * readings at seconds 1001 and 1004 both fall in bucket 1000, and 1005 starts the next bucket.
     * It is declared before every query field, so its value is set when those strings are built
     * during class initialization.
     */
    public static final long TIME_SEGMENT_IN_SECONDS_FOR_METRICS = 5;
    /**
     * Default look-back for the Existing getters and for the space read counts: 5 minutes, which
     * is 300000 ms. It is public and not final and is read anew on each call, so a change applies
     * only to queries made afterwards.
     */
    public static long HISTORY_TIME_FRAME = TimeUnit.MINUTES.toMillis(5);
    /**
     * Look-back of one minute (60000 ms) for most alert utilization getters.
     * getSpaceInstancesRamUtilizationBytesInfoFromHsqlDb uses HISTORY_TIME_FRAME instead.
     */
    private static long UTILIZATION_TIME_FRAME = TimeUnit.MINUTES.toMillis(1);
    /**
     * Per-instance average queries for the alert getters. Each takes one parameter, the start
     * time, and returns PU_NAME, PU_INSTANCE_ID and VALUE columns.
     */
    private static final String SELECT_PROCESS_CPU_USED_PERCENT_QUERY
            = createSelectServicesUtilizationQuery(PredefinedSystemMetrics.PROCESS_CPU_USED_PERCENT);
    private static final String SELECT_JVM_MEMORY_HEAP_USED_PERCENT_QUERY
            = createSelectServicesUtilizationQuery(PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_PERCENT);
    private static final String SELECT_JVM_MEMORY_HEAP_USED_BYTES_QUERY
            = createSelectServicesUtilizationQuery(PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_BYTES);
    private static final String SELECT_SPACE_REPLICATION_REDO_LOG_USED_PERCENT_QUERY
            = createSelectServicesUtilizationQuery(PredefinedSystemMetrics.SPACE_REPLICATION_REDO_LOG_USED_PERCENT);
    private static final String SELECT_SPACE_REPLICATION_REDO_LOG_SIZE_QUERY
            = createSelectServicesUtilizationQuery(PredefinedSystemMetrics.SPACE_REPLICATION_REDO_LOG_SIZE);

    /*
     * Percent
     */
    private static final String SELECT_ALL_SERVICES_USED_CPU_PERCENT_HISTORY_QUERY
            = createAllServicesSelectAverageUtilizationHistoryQuery(PredefinedSystemMetrics.PROCESS_CPU_USED_PERCENT);

    /*
     * Percent
     */
    private static final String SELECT_ALL_SERVICES_USED_RAM_PERCENT_HISTORY_QUERY
            = createAllServicesSelectQueryAverageMetricValueGroupedByHostPidAndTimestamp(PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_PERCENT);

    /*
     * Bytes
     */
    private static final String SELECT_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY
            = createAllServicesSelectQueryAverageMetricValueGroupedByHostPidAndTimestamp(PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_BYTES);

    /*
     * The sum of all services bytes
     */
    private static final String SELECT_SUM_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY
            = createAllServicesSelectSumUtilizationHistoryQuery(PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_BYTES);

    /**
     * Per-service queries add a second parameter, PU_NAME=?, so they must be run with a non-null
     * service name, since executeQuery binds parameter 2 only in that case.
     */
    private static final String SELECT_USED_RAM_BYTES_HISTORY_QUERY_PER_SERVICE
            = createSelectQueryAverageMetricValueGroupedByHostPidAndTimestampPerService(PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_BYTES);

    /**
     * Bucketed average per service; the callers read percentages as doubles.
     */
    private static final String SELECT_USED_CPU_PERCENT_HISTORY_QUERY_BY_SERVICE
            = createSelectAverageUtilizationHistoryQueryPerService(PredefinedSystemMetrics.PROCESS_CPU_USED_PERCENT);

    /**
     * Summed bucketed history for one service: each process is averaged first and the averages are
     * then summed.
     */
    private static final String SELECT_SUM_USED_RAM_BYTES_HISTORY_QUERY_BY_SERVICE
            = createSelectSumUtilizationHistoryQueryPerService(PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_BYTES);

    private static final String SELECT_USED_RAM_PERCENT_HISTORY_QUERY_BY_SERVICE
            = createSelectQueryAverageMetricValueGroupedByHostPidAndTimestampPerService(PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_PERCENT);

    /**
     * Bucketed average of off-heap usage percent for one service.
     */
    private static final String SELECT_SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT_HISTORY_QUERY_BY_SERVICE
            = createSelectAverageUtilizationHistoryQueryPerService(PredefinedSystemMetrics.SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT);

    private static final String SELECT_SUM_SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL_HISTORY_QUERY_BY_SERVICE
            = createSelectSumUtilizationHistoryQueryPerService(PredefinedSystemMetrics.SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL);

    /**
     * Bucketed average of cache hit percent for one service, used with a short two-segment window.
     */
    private static final String SELECT_AVG_SPACE_BLOBSTORE_CACHE_HIT_PERCENT_QUERY_BY_SERVICE
            = createSelectAverageUtilizationHistoryQueryPerService(PredefinedSystemMetrics.SPACE_BLOBSTORE_CACHE_HIT_PERCENT);

    /**
     * Raw read counts per space, instance and data type, ordered by TIME. With that order,
     * getValueDataTypeSpaceOperationFromHsqlDb ends up keeping the newest row per partition.
     */
    private static final String SELECT_SPACE_DATA_TYPE_READ_COUNT_QUERY_BY_SERVICE = getSelectDataTypeSpaceStatistics(PredefinedSystemMetrics.SPACE_DATA_READ_COUNT);

    /**
     * Unaggregated operation totals of active spaces since the start time. There is no ORDER BY,
     * so rows arrive in whatever order the database returns them.
     */
    private static final String SELECT_READ_TOTAL_COUNT_FOR_ALL_SPACES_LIMITED_BY_LAST_TIME_QUERY
            = createSelectSpaceOperationCountBySpaceAndLstTime(PredefinedSystemMetrics.SPACE_OPERATIONS_READ_TOTAL);

    private static final String SELECT_READ_MULTIPLE_TOTAL_COUNT_FOR_ALL_SPACES_LIMITED_BY_LAST_TIME_QUERY
            = createSelectSpaceOperationCountBySpaceAndLstTime(PredefinedSystemMetrics.SPACE_OPERATIONS_READ_MULTIPLE_TOTAL);

    /**
     * Built by the same call as SELECT_JVM_MEMORY_HEAP_USED_BYTES_QUERY, so the text is identical
     * and both share one cached statement. The two callers differ only in the start time they
     * bind.
     */
    private static final String SELECT_JVM_MEMORY_HEAP_USED_BYTES_FOR_ALL_SPACES_LIMITED_BY_LAST_TIME_QUERY
            = createSelectServicesUtilizationQuery(PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_BYTES);

    /**
     * Cache of prepared statements keyed by the exact SQL text, so queries with identical text
     * share one statement. Once a statement exists for a text, the connection passed on later
     * calls is ignored and the statement stays bound to the connection it was first prepared on.
     * The readers and getPreparedStatement hold the class lock, so one thread at a time binds, runs
     * and reads a shared statement. Entries are closed only by the shutdown hook below.
     */
    private static Map<String, PreparedStatement> preparedStatements = new HashMap<>();

    //TODO - add method for retrieving this boolean value remote from the agent
    private static final boolean isHsqlDbMetricsReporterDefined = checkHsqlDbMetricsReporterDefinition();

    static {
        // At class initialization, hands SystemBoot a thread named after this class that closes
        // every cached statement. A close failure is logged and the loop goes on with the
        // remaining statements.
        SystemBoot.addShutdownHook(new Thread(HsqlDbDataHandler.class.getName()) {
            @Override
            public void run() {
                Collection<PreparedStatement> preparedStatementsCollection = preparedStatements.values();
                for (PreparedStatement preparedStatement : preparedStatementsCollection) {
                    if (preparedStatement != null) {
                        try {
                            preparedStatement.close();
                        } catch (SQLException e) {
                            if (_logger.isWarnEnabled()) {
                                _logger.warn("Caught exception closing prepare statement", e);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shared logger for all readers. Each message is guarded by an isXxxEnabled check, so the
     * message strings are built only when that level is on.
     */
    private static Logger _logger = LoggerFactory.getLogger(HsqlDbDataHandler.class.getName());

    /**
     * Computed once, at class initialization, into the final flag. It is true when the dev-mode
     * system property is set; otherwise it is whatever MetricManager reports for an HsqlDbReporter
     * being defined. MetricManager.acquire() is called before the dev-mode check, in both cases.
     */
    private static boolean checkHsqlDbMetricsReporterDefinition() {
        MetricManager metricManager = MetricManager.acquire();
        return isDevMode() || metricManager.isMetricReporterDefined(HsqlDbReporter.class.getName());
    }

    /**
     * Returns the value captured at class loading, so later changes to the reporter setup or to
     * the dev-mode property are not seen.
     */
    public static boolean isHsqlDbMetricsReporterDefined() {
        return isHsqlDbMetricsReporterDefined;
    }

    /**
     * Averages per processing unit instance in two levels. The inner GROUP BY collapses only rows
     * that repeat the same instance, TIME and VALUE, so the outer AVG is taken over every reading.
     * For readings 10, 10 and 40 the result is 20. Rows with an empty PU_NAME are left out.
     */
    private static String createSelectServicesUtilizationQuery(PredefinedSystemMetrics metric) {
        // Binds only the start time. PU_NAME and PU_INSTANCE_ID are returned as columns, which the
        // alert reader uses to group instances under their service.
        return "SELECT " +
                "PU_NAME," +
                "PU_INSTANCE_ID," +
                "AVG(VALUE) AS VALUE " +
                "FROM ( " +
                "SELECT " +
                "PU_NAME," +
                "PU_INSTANCE_ID," +
                "TIME," +
                "VALUE " +
                "FROM " + metric.getTableName() + " " +
                "WHERE TIME > ? AND PU_NAME!='' " +
                "GROUP BY PU_NAME,PU_INSTANCE_ID,TIME,VALUE) " +
                "GROUP BY PU_NAME,PU_INSTANCE_ID";
    }

    /**
     * Cluster-wide average per 5-second bucket over all services. The inner GROUP BY collapses
     * identical (PID, HOST, TIME, VALUE) rows, so a reading stored twice counts once. The outer
     * AVG then mixes every process's readings in the bucket; for example, 20 and 40 from two
     * processes give 30. Rows with an empty PU_NAME are excluded, and buckets come back oldest
     * first.
     */
    private static String createAllServicesSelectAverageUtilizationHistoryQuery(PredefinedSystemMetrics metric) {
        return "SELECT " +
                "AVG(VALUE) AS VALUE," +
                "TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " +
                "FROM (" +
                " SELECT PID, HOST, TIME, VALUE FROM " + metric.getTableName() + " " +
                "WHERE TIME > ? AND PU_NAME!='' GROUP BY PID, HOST, TIME, VALUE ) " +
                "GROUP BY TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")) ORDER BY TIME";
    }

    /**
     * Same bucketed average as the all-services variant, restricted to rows whose PU_NAME equals
     * the second parameter.
     */
    private static String createSelectAverageUtilizationHistoryQueryPerService(PredefinedSystemMetrics metric) {
        return "SELECT " +
                "AVG(VALUE) AS VALUE," +
                "TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " +
                "FROM (" +
                " SELECT PID, HOST, TIME, VALUE FROM " + metric.getTableName() + " " +
                "WHERE TIME > ? AND PU_NAME=? GROUP BY PID, HOST, TIME, VALUE ) " +
                "GROUP BY TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")) ORDER BY TIME";
    }

    /**
     * Cluster total per bucket, in two steps. First each HOST and PID pair is averaged within its
     * 5-second bucket, then those per-process averages are summed. A process reporting 100 and 200
     * in one bucket and another reporting 300 give 150 + 300 = 450, so a process that reports more
     * often does not weigh more.
     */
    private static String createAllServicesSelectSumUtilizationHistoryQuery(PredefinedSystemMetrics metric) {

        return "SELECT " +
                "SUM(VALUE) AS VALUE, TIME FROM (" +
                " SELECT PID, AVG(VALUE) AS VALUE," +
                "HOST," +
                "TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " +
                "FROM ( " +
                "SELECT TIME,VALUE,HOST,PID " +
                "FROM " + metric.getTableName() + " WHERE " +
                "TIME > ? AND PU_NAME!='' " +
                ") GROUP BY HOST,PID, TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")) ) GROUP BY TIME ORDER BY TIME";
    }

    /**
     * Per-service form of the summed history: the same average-then-sum per bucket, limited to
     * rows whose PU_NAME equals the second parameter.
     */
    private static String createSelectSumUtilizationHistoryQueryPerService(PredefinedSystemMetrics metric) {

        return "SELECT " +
                "SUM(VALUE) AS VALUE, TIME FROM (" +
                " SELECT PID, AVG(VALUE) AS VALUE," +
                "HOST," +
                "TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " +
                "FROM ( " +
                "SELECT TIME,VALUE,HOST,PID " +
                "FROM " + metric.getTableName() + " WHERE " +
                "TIME > ? AND PU_NAME=? " +
                ") GROUP BY HOST,PID, TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")) ) GROUP BY TIME ORDER BY TIME";
    }

    /**
     * Selects the raw counter rows of active spaces after the start time, one row per stored
     * sample, with no grouping.
     */
    private static String createSelectSpaceOperationCountBySpaceAndLstTime(PredefinedSystemMetrics metrics) {

        return "SELECT SPACE_NAME,PU_INSTANCE_ID,SPACE_INSTANCE_ID,VALUE " +
                "from " + metrics.getTableName() + " " +
                "WHERE SPACE_ACTIVE=true AND TIME>?";
    }

    /**
     * One row per process per bucket. Readings of the same HOST and PID inside a 5-second bucket
     * are averaged, and the HOST and PID columns let getExtendedMetricsFromHsqlDb key each value
     * by host:pid. Rows come ordered by bucket time, which the removal of the last bucket in that
     * reader depends on.
     */
    private static String createAllServicesSelectQueryAverageMetricValueGroupedByHostPidAndTimestamp(PredefinedSystemMetrics metric) {
        return "SELECT " +
                "PID,AVG(VALUE) AS VALUE,HOST," +
                "TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " +
                "FROM (" +
                " SELECT TIME,VALUE," +
                "HOST," +
                "PID " +
                "FROM " + metric.getTableName() + " " +
                "WHERE TIME > ? AND PU_NAME!='' " +
                ") GROUP BY HOST,PID," +
                "TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")) ORDER BY TIME";
    }

    /**
     * Per-service variant; the second parameter filters on PU_NAME.
     */
    private static String createSelectQueryAverageMetricValueGroupedByHostPidAndTimestampPerService(PredefinedSystemMetrics metric) {
        return "SELECT " +
                "PID,AVG(VALUE) AS VALUE,HOST," +
                "TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " +
                "FROM (" +
                " SELECT TIME,VALUE," +
                "HOST," +
                "PID " +
                "FROM " + metric.getTableName() + " " +
                "WHERE TIME > ? AND PU_NAME=? " +
                ") GROUP BY HOST,PID," +
                "TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")) ORDER BY TIME";
    }

    /**
     * Binds only the start time. No PU_NAME filter is applied, so rows of every service are
     * returned.
     */
    private static String getSelectDataTypeSpaceStatistics(PredefinedSystemMetrics metric) {
        return "SELECT SPACE_NAME, PU_INSTANCE_ID, DATA_TYPE_NAME, VALUE FROM " + metric.getTableName() + " WHERE SPACE_ACTIVE=true AND TIME > ? ORDER BY TIME";
    }

    /**
     * The Existing getters start at now minus HISTORY_TIME_FRAME. The all-services ones drop the
     * newest bucket.
     */
    public static Map<Long, Number> getExistingAllServicesCpuMetricsFromHsqlDb(Connection connection) {
        return getExistingPercentageMetricsFromHsqlDb(connection, SELECT_ALL_SERVICES_USED_CPU_PERCENT_HISTORY_QUERY, true);
    }

    public static Map<Long, Number> getExistingAllServicesRamSumBytesMetricsFromHsqlDb(Connection connection) {
        return getExistingWholeMetricsFromHsqlDb(connection, SELECT_SUM_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY, true);
    }

    public static Map<Long, Map<String, Number>> getExistingAllServicesRamPercentageMetricsFromHsqlDb(
            Connection connection) {

        // Fixed five-minute window. The result maps each bucket time to host:pid entries, and the
        // newest bucket is removed.
        return getExtendedMetricsFromHsqlDb(
                connection,
                ValueType.DOUBLE_VALUE,
                System.currentTimeMillis() - HISTORY_TIME_FRAME,
                SELECT_ALL_SERVICES_USED_RAM_PERCENT_HISTORY_QUERY,
                true);
    }

    public static Map<Long, Map<String, Number>> getExistingAllServicesRamBytesMetricsFromHsqlDb(Connection connection) {

        return getExtendedMetricsFromHsqlDb(
                connection,
                ValueType.LONG_VALUE,
                System.currentTimeMillis() - HISTORY_TIME_FRAME,
                SELECT_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY,
                true);
    }

    /**
     * The per-service Existing getters go through overloads that pass removeLastTimestamp false.
     * They therefore keep the newest bucket, unlike the all-services ones.
     */
    public static Map<Long, Number> getExistingCpuMetricsFromHsqlDbPerService(Connection connection, String serviceName) {
        return getExistingPercentageMetricsFromHsqlDbPerService(connection, serviceName, SELECT_USED_CPU_PERCENT_HISTORY_QUERY_BY_SERVICE);
    }

    public static Map<Long, Number> getExistingRamSumBytesMetricsFromHsqlDbPerService(Connection connection, String serviceName) {
        return getExistingWholeMetricsFromHsqlDbPerService(connection, serviceName, SELECT_SUM_USED_RAM_BYTES_HISTORY_QUERY_BY_SERVICE);
    }

    public static Map<Long, Map<String, Number>> getExistingRamBytesMetricsFromHsqlDbPerService(Connection connection, String serviceName) {
        // Passes false explicitly, keeping the newest bucket in line with the other per-service
        // Existing getters.
        return getExtendedMetricsFromHsqlDb(connection, ValueType.LONG_VALUE, System.currentTimeMillis() - HISTORY_TIME_FRAME, serviceName, SELECT_USED_RAM_BYTES_HISTORY_QUERY_PER_SERVICE, false);

    }

    public static Map<Long, Map<String, Number>> getExistingRamPercentageMetricsFromHsqlDbPerService(Connection connection,
                                                                                                     String serviceName) {
        return getExtendedMetricsFromHsqlDb(connection, ValueType.DOUBLE_VALUE, System.currentTimeMillis() - HISTORY_TIME_FRAME, serviceName, SELECT_USED_RAM_PERCENT_HISTORY_QUERY_BY_SERVICE, false);
    }

    public static Map<Long, Number> getExistingBlobStoreOffheapUsedPercentMetricsFromHsqlDbPerService(Connection connection
            , String serviceName) {
        return getExistingPercentageMetricsFromHsqlDbPerService(connection, serviceName, SELECT_SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT_HISTORY_QUERY_BY_SERVICE);
    }

    public static Map<Long, Number> getExistingSumBlobStoreOffheapUsedBytesMetricsFromHsqlDbPerService(Connection connection
            , String serviceName) {
        return getExistingWholeMetricsFromHsqlDbPerService(connection, serviceName, SELECT_SUM_SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL_HISTORY_QUERY_BY_SERVICE);
    }

    /**
     * returns a map with key - timestamp, value - JVM used bytes
     */
    public static Map<Long, Number> getAllServicesRamSumBytesMetricsFromHsqlDb(Connection connection, long fromTime) {
        // Uses the caller's fromTime rather than a fixed window, and drops the newest bucket.
        return getValueMetricsFromHsqlDb(connection, ValueType.LONG_VALUE, fromTime, SELECT_SUM_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY, true);
    }

    /**
     * returns a map with key - timestamp, value - JVM used bytes
     */
    public static Map<Long, Number> getRamSumBytesMetricsFromHsqlDbByService(Connection connection, long fromTime, String serviceName) {
        return getValueMetricsFromHsqlDb(connection, ValueType.LONG_VALUE, fromTime, serviceName,
                SELECT_SUM_USED_RAM_BYTES_HISTORY_QUERY_BY_SERVICE, true);
    }

    public static Map<Long, Number> getAllServicesCpuMetricsFromHsqlDb(Connection connection, long fromTime) {
        return getValueMetricsFromHsqlDb(connection, ValueType.DOUBLE_VALUE, fromTime, SELECT_ALL_SERVICES_USED_CPU_PERCENT_HISTORY_QUERY, true);
    }

    public static Map<Long, Number> getCpuMetricsFromHsqlDbByService(Connection connection, long fromTime, String serviceName) {
        return getValueMetricsFromHsqlDb(connection, ValueType.DOUBLE_VALUE, fromTime, serviceName, SELECT_USED_CPU_PERCENT_HISTORY_QUERY_BY_SERVICE, true);
    }

    public static Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> getSpaceInstancesReadMetrics(
            Connection connection) {
        // The window starts at now minus HISTORY_TIME_FRAME, i.e. 300000 ms back.
        // getSpaceValuesMetricsFromHsqlDb then groups the rows by space and partition.
        long fromTime = System.currentTimeMillis() - HISTORY_TIME_FRAME;
        return getSpaceValuesMetricsFromHsqlDb(connection, fromTime, SELECT_READ_TOTAL_COUNT_FOR_ALL_SPACES_LIMITED_BY_LAST_TIME_QUERY);
    }

    public static Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> getSpaceInstancesReadMultipleMetrics(
            Connection connection) {
        long fromTime = System.currentTimeMillis() - HISTORY_TIME_FRAME;
        return getSpaceValuesMetricsFromHsqlDb(connection, fromTime, SELECT_READ_MULTIPLE_TOTAL_COUNT_FOR_ALL_SPACES_LIMITED_BY_LAST_TIME_QUERY);
    }

    public static Map<Long, Map<String, Number>> getAllServicesRamPercentageMetricsFromHsqlDb(Connection connection,
                                                                                              long fromTime) {
        // Same query as the Existing variant, but the caller chooses the start time, for example
        // to fetch only what arrived after a previous call.
        return getExtendedMetricsFromHsqlDb(connection, ValueType.DOUBLE_VALUE, fromTime, SELECT_ALL_SERVICES_USED_RAM_PERCENT_HISTORY_QUERY, true);
    }

    public static Map<Long, Map<String, Number>> getRamPercentageMetricsFromHsqlDbByService(Connection connection, long fromTime, String serviceName) {
        return getExtendedMetricsFromHsqlDb(connection, ValueType.DOUBLE_VALUE, fromTime, serviceName, SELECT_USED_RAM_PERCENT_HISTORY_QUERY_BY_SERVICE, true);
    }

    public static Map<Long, Map<String, Number>> getAllServicesRamBytesMetricsFromHsqlDb(Connection connection,
                                                                                         long fromTime) {
        return getExtendedMetricsFromHsqlDb(connection, ValueType.LONG_VALUE, fromTime, SELECT_ALL_SERVICES_USED_RAM_BYTES_HISTORY_QUERY, true);
    }

    public static Map<Long, Map<String, Number>> getRamBytesMetricsFromHsqlDbByService(Connection connection, long fromTime, String serviceName) {
        return getExtendedMetricsFromHsqlDb(connection, ValueType.LONG_VALUE, fromTime, serviceName, SELECT_USED_RAM_BYTES_HISTORY_QUERY_PER_SERVICE, true);
    }

    public static Map<Long, Number> getBlobStoreOffheapUsedPercentMetricsFromHsqlDbPerService(Connection connection, long fromTime, String serviceName) {
        return getValueMetricsFromHsqlDb(connection, ValueType.DOUBLE_VALUE, fromTime, serviceName, SELECT_SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT_HISTORY_QUERY_BY_SERVICE, true);
    }

    /**
     * Returns space name → data type name → partition number → latest read count. Rows of all
     * services are included.
     */
    public static Map<String, Map<String, Map<Integer, Long>>> getDataTypeReadCountFromHsqlDbPerService(Connection connection, long fromTime) {
        return getValueDataTypeSpaceOperationFromHsqlDb(connection, fromTime, SELECT_SPACE_DATA_TYPE_READ_COUNT_QUERY_BY_SERVICE);
    }

    public static Map<Long, Number> getSumBlobStoreOffheapUsedBytesMetricsFromHsqlDbPerService(Connection connection, long fromTime, String serviceName) {
        return getValueMetricsFromHsqlDb(connection, ValueType.LONG_VALUE, fromTime, serviceName, SELECT_SUM_SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL_HISTORY_QUERY_BY_SERVICE, true);
    }

    public static Map<Long, Number> getAvgBlobStoreCacheHitPercentMetricsFromHsqlDbPerService(Connection connection, String serviceName) {
        // Window of two segments: 5 × 2 × 1000 = 10000 ms back. Because the newest bucket is
        // dropped, at second 1012 the rows after 1002 can fall in buckets 1000, 1005 and 1010.
        // Bucket 1010 is then removed, leaving the two older buckets.
        long fromTime = System.currentTimeMillis() - TIME_SEGMENT_IN_SECONDS_FOR_METRICS * 2 * 1000;
        return getValueMetricsFromHsqlDb(connection, ValueType.DOUBLE_VALUE, fromTime, serviceName, SELECT_AVG_SPACE_BLOBSTORE_CACHE_HIT_PERCENT_QUERY_BY_SERVICE, true);
    }


    /**
     * The Existing helpers fix the start time to now minus HISTORY_TIME_FRAME and pick the value
     * type: DOUBLE for percentages, LONG for whole numbers such as bytes.
     */
    private static Map<Long, Number> getExistingPercentageMetricsFromHsqlDb(Connection connection,
                                                                            String query, boolean removeLatestTimestamp) {
        return getValueMetricsFromHsqlDb(connection, ValueType.DOUBLE_VALUE, System.currentTimeMillis() - HISTORY_TIME_FRAME, query, removeLatestTimestamp);
    }

    /**
     * Routes through the overload that passes removeLastTimestamp false.
     */
    private static Map<Long, Number> getExistingPercentageMetricsFromHsqlDbPerService(Connection connection,
                                                                                      String serviceName, String query) {
        return getValueMetricsFromHsqlDb(connection, ValueType.DOUBLE_VALUE, System.currentTimeMillis() - HISTORY_TIME_FRAME, serviceName, query);
    }

    /**
     * LONG counterpart of the percentage helper; the caller decides whether the newest bucket is
     * dropped.
     */
    private static Map<Long, Number> getExistingWholeMetricsFromHsqlDb(Connection connection, String query, boolean removeLatestTimestamp) {
        return getValueMetricsFromHsqlDb(connection, ValueType.LONG_VALUE, System.currentTimeMillis() - HISTORY_TIME_FRAME, query, removeLatestTimestamp);
    }

    private static Map<Long, Number> getExistingWholeMetricsFromHsqlDbPerService(Connection connection, String serviceName, String query) {
        return getValueMetricsFromHsqlDb(connection, ValueType.LONG_VALUE, System.currentTimeMillis() - HISTORY_TIME_FRAME, serviceName, query);

    }

    /** Returns a map with key - timestamp, value - space write throughput per a time segment */
    public static Map<Long, Number> getSpaceWriteOperationThroughput(Connection connection, long fromTime) {
        // Each throughput getter only selects the metric table. The SQL itself is built per call
        // by getSpaceOperationThroughput.
        return getSpaceOperationThroughput(connection, fromTime, PredefinedSystemMetrics.SPACE_TP_WRITE);
    }

    public static Map<Long, Number> getSpaceReadOperationThroughput(Connection connection, long fromTime) {
        return getSpaceOperationThroughput(connection, fromTime, PredefinedSystemMetrics.SPACE_TP_READ);
    }

    public static Map<Long, Number> getSpaceReadMultipleOperationThroughput(Connection connection, long fromTime) {
        return getSpaceOperationThroughput(connection, fromTime, PredefinedSystemMetrics.SPACE_TP_READ_MULTIPLE);
    }

    public static Map<Long, Number> getSpaceTakeOperationThroughput(Connection connection, long fromTime) {
        return getSpaceOperationThroughput(connection, fromTime, PredefinedSystemMetrics.SPACE_TP_TAKE);
    }

    public static Map<Long, Number> getSpaceTakeMultipleOperationThroughput(Connection connection, long fromTime) {
        return getSpaceOperationThroughput(connection, fromTime, PredefinedSystemMetrics.SPACE_TP_TAKE_MULTIPLE);
    }

    public static Map<Long, Number> getSpaceExecuteOperationThroughput(Connection connection, long fromTime) {
        return getSpaceOperationThroughput(connection, fromTime, PredefinedSystemMetrics.SPACE_TP_EXECUTE);
    }

    /**
     * The per-service throughput getters bind the service name as the second parameter.
     */
    public static Map<Long, Number> getSpaceWriteOperationThroughputPerService(Connection connection, long fromTime, String serviceName) {
        return getSpaceOperationThroughputPerService(connection, fromTime, serviceName, PredefinedSystemMetrics.SPACE_TP_WRITE);
    }

    public static Map<Long, Number> getSpaceReadOperationThroughputPerService(Connection connection, long fromTime, String serviceName) {
        return getSpaceOperationThroughputPerService(connection, fromTime, serviceName, PredefinedSystemMetrics.SPACE_TP_READ);
    }

    public static Map<Long, Number> getSpaceReadMultipleOperationThroughputPerService(Connection connection, long fromTime, String serviceName) {
        return getSpaceOperationThroughputPerService(connection, fromTime, serviceName, PredefinedSystemMetrics.SPACE_TP_READ_MULTIPLE);
    }

    public static Map<Long, Number> getSpaceTakeOperationThroughputPerService(Connection connection, long fromTime, String serviceName) {
        return getSpaceOperationThroughputPerService(connection, fromTime, serviceName, PredefinedSystemMetrics.SPACE_TP_TAKE);
    }

    public static Map<Long, Number> getSpaceTakeMultipleOperationThroughputPerService(Connection connection, long fromTime, String serviceName) {
        return getSpaceOperationThroughputPerService(connection, fromTime, serviceName, PredefinedSystemMetrics.SPACE_TP_TAKE_MULTIPLE);
    }

    public static Map<Long, Number> getSpaceExecuteOperationThroughputPerService(Connection connection, long fromTime, String serviceName) {
        return getSpaceOperationThroughputPerService(connection, fromTime, serviceName, PredefinedSystemMetrics.SPACE_TP_EXECUTE);
    }

    /**
     * Builds its SQL on every call from the metric's table name. Identical text for the same
     * metric still maps to a single cached statement. Sums every active-space sample of the
     * service per 5-second bucket, so samples of 10 and 15 in one bucket give 25. Values are read
     * as doubles, and the newest bucket is dropped.
     */
    private static Map<Long, Number> getSpaceOperationThroughputPerService(Connection connection, long fromTime, String serviceName, PredefinedSystemMetrics metric) {
        String query =
                "SELECT " +
                        "SUM(VALUE) AS VALUE, " +
                        "TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " +
                        "FROM (" +
                        "SELECT TIME, VALUE FROM " + metric.getTableName() + " " +
                        "WHERE TIME > ? AND SPACE_ACTIVE=true AND PU_NAME=?) " +
                        "GROUP BY TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")) ORDER BY TIME";
        return getValueMetricsFromHsqlDb(connection, ValueType.DOUBLE_VALUE, fromTime, serviceName, query, true);
    }

    /**
     * All-services form: sums all active-space samples of the metric per bucket, across every
     * service.
     */
    private static Map<Long, Number> getSpaceOperationThroughput(Connection connection, long fromTime, PredefinedSystemMetrics metric) {
        String query =
                "SELECT " +
                        "SUM(VALUE) AS VALUE," +
                        " TIMESTAMP(UNIX_TIMESTAMP(TIME) - mod(UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ") ) AS TIME " +
                        "FROM (" +
                        "SELECT TIME, VALUE FROM " + metric.getTableName() + " " +
                        "WHERE TIME > ? AND SPACE_ACTIVE=true ) " +
                        "GROUP BY TIMESTAMP(UNIX_TIMESTAMP(TIME) - MOD ( UNIX_TIMESTAMP(TIME), " + TIME_SEGMENT_IN_SECONDS_FOR_METRICS + ")) ORDER BY TIME";
        if (_logger.isDebugEnabled()) {
            _logger.debug("Space metric, table name [" + metric.getTableName() + "]");
        }

        // The debug lines before and after bracket the database call, so the time between them
        // shows the query duration.
        Map<Long, Number> metrics = getValueMetricsFromHsqlDb(connection, ValueType.DOUBLE_VALUE, fromTime, query, true);
        if (_logger.isDebugEnabled()) {
            _logger.debug("AFTER getting space metric, table name [" + metric.getTableName() + "]");
        }

        return metrics;
    }

    /**
     * Overload without a service name. executeQuery then binds only the start time, so this
     * overload fits only single-parameter queries.
     */
    private static Map<Long, Number> getValueMetricsFromHsqlDb(Connection connection, ValueType type, long fromTime, String query, boolean removeLastTimestamp) {
        return getValueMetricsFromHsqlDb(connection, type, fromTime, null, query, removeLastTimestamp);
    }

    /**
     * Overload for service-filtered queries that keeps the newest bucket (removeLastTimestamp
     * false).
     */
    private static Map<Long, Number> getValueMetricsFromHsqlDb(Connection connection, ValueType type, long fromTime,
                                                               String serviceName, String query) {
        return getValueMetricsFromHsqlDb(connection, type, fromTime, serviceName, query, false);
    }

    /**
     * Groups raw counter rows as space name → partition id → list of wrappers, one wrapper per
     * row, in result order. Unlike the other readers, it fetches the statement itself rather than
     * through executeQuery, binding only the start time. It returns an empty map when the
     * statement cannot be prepared or the query fails; a row that fails to read is logged and
     * skipped.
     */
    private static synchronized Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> getSpaceValuesMetricsFromHsqlDb(Connection connection,
                                                                                                                           long fromTime,
                                                                                                                           String query) {
        Map<String, Map<String, List<SpaceInstanceReadOperationsCountWrapper>>> retMap = new HashMap<>();
        try {
            ResultSet resultSet = null;
            // Null when preparing hit a syntax error such as a missing table. resultSet then stays
            // null and the row loop is skipped.
            PreparedStatement preparedStatement = getPreparedStatement(connection, query);

            if (preparedStatement != null) {
                preparedStatement.setTimestamp(1, new Timestamp(fromTime));

                long startTimestamp = System.currentTimeMillis();
                resultSet = preparedStatement.executeQuery();

                if (_logger.isDebugEnabled()) {
                    _logger.debug("Executing query [" + query + "] from time [" + new Date(fromTime) + "] took [" + (System.currentTimeMillis() - startTimestamp) + "] msec.");
                }
            }


            if (resultSet != null) {
                while(resultSet.next()) {
                    try {
                        Long value = resultSet.getLong("VALUE");

                        String spaceName = resultSet.getString("SPACE_NAME");
                        String spaceInstanceId = resultSet.getString("SPACE_INSTANCE_ID");
                        String puInstanceId = resultSet.getString("PU_INSTANCE_ID");
                        // The partition id is the text before the first '_' of PU_INSTANCE_ID. For
                        // example, "2_1" gives "2", while "3" is kept whole, so all instances of
                        // one partition share one list.
                        String partitionId = puInstanceId.contains(PARTITION_ID_DELIMETER) ? puInstanceId.substring(0, puInstanceId.indexOf(PARTITION_ID_DELIMETER)) : puInstanceId;


                        if (_logger.isTraceEnabled()) {
                            _logger.trace(value + " | " + spaceName + " | " + puInstanceId + " | " + spaceInstanceId + " | " + partitionId);
                        }

                        // LinkedHashMap keeps partitions in the order their first row arrived.
                        // Each list starts with capacity 30 and grows as needed.
                        Map<String, List<SpaceInstanceReadOperationsCountWrapper>> spaceInstancesWrappersMap = retMap.computeIfAbsent(spaceName, k -> new LinkedHashMap<>());
                        List<SpaceInstanceReadOperationsCountWrapper> spaceInstanceReadOperationsCountWrappersList =
                                spaceInstancesWrappersMap.computeIfAbsent(partitionId, k-> new ArrayList<>(30));
                        spaceInstanceReadOperationsCountWrappersList.add(new SpaceInstanceReadOperationsCountWrapper(spaceName, partitionId, spaceInstanceId, puInstanceId, value));

                    } catch (SQLException e) {
                        if (_logger.isErrorEnabled()) {
                            _logger.error(e.toString(), e);
                        }
                    }

                }
                // The result set is closed here once the rows are read; the statement itself stays
                // open in the cache for reuse.
                resultSet.close();
            }
        }
        catch (SQLSyntaxErrorException exc) {
            handleSqlSyntaxErrorException(exc);
        }
        catch (SQLException e) {
            if (_logger.isErrorEnabled()) {
                _logger.error(e.toString(), e);
            }
        }

        return retMap;
    }

    /**
     * Returns bucket time in ms → value, in row order, which is ascending time for the bucketed
     * queries. A later row with the same bucket time overwrites the earlier one. On a missing
     * table or a failed query the map is empty; a single bad row is logged and skipped.
     */
    private static synchronized Map<Long, Number> getValueMetricsFromHsqlDb(Connection connection, ValueType type, long fromTime,
                                                               String serviceName, String query,
                                                               boolean removeLastTimestamp) {
        Map<Long, Number> retValue = new LinkedHashMap<>();
        // try-with-resources closes only the result set, and the statement stays cached. A null
        // resource is allowed there and simply not closed.
        try (ResultSet resultSet = executeQuery(connection, query, fromTime, serviceName)) {

            if (resultSet != null) {

                Timestamp time = null;
                Long timestamp = null;

                while (resultSet.next()) {
                    try {
                        time = resultSet.getTimestamp("TIME");
                        timestamp = time.getTime();
                        Number value;
                        // The value type decides which Number subclass the map holds: Long through
                        // getLong or Double through getDouble.
                        if (type.equals(ValueType.LONG_VALUE)) {
                            value = resultSet.getLong("VALUE");
                        }
                        else {
                            value = resultSet.getDouble("VALUE");
                        }

                        if (_logger.isTraceEnabled()) {
                            _logger.trace(time + " | " + value);
                        }

                        // timestamp keeps the bucket time of the last row read successfully, which
                        // the removal after the loop uses.
                        retValue.put(timestamp, value);
                    } catch (SQLException e) {
                        if (_logger.isErrorEnabled()) {
                            _logger.error(e.toString(), e);
                        }
                    }

                }
                // Drops the bucket of the last row read, the newest since rows come ordered by TIME,
                // since that bucket may still be receiving samples. Nothing is removed when no row was read.
                if (removeLastTimestamp && timestamp != null) {
                    //The last record should be removed from the map
                    //because a metric may still be collected for this instance.
                    retValue.remove(timestamp);
                }
            }
        }
        catch (SQLSyntaxErrorException exc) {
            handleSqlSyntaxErrorException(exc);
        }
        catch (SQLException e) {
            if (_logger.isErrorEnabled()) {
                _logger.error(e.toString(), e);
            }
        }

        return retValue;
    }


    /**
     * Builds space name → data type name → partition number → count. Rows come ordered by TIME, so
     * for the same space, type and partition a later row overwrites an earlier one and the newest
     * count remains. The outer map keeps spaces in first-seen order; the inner HashMaps give data
     * types and partitions no set order.
     */
    private static synchronized Map<String,Map<String,Map<Integer,Long>>> getValueDataTypeSpaceOperationFromHsqlDb(Connection connection,
            long fromTime,
            String query) {

        Map<String,Map<String,Map<Integer,Long>>> retValue = new LinkedHashMap<>();
        try (ResultSet resultSet = executeQuery(connection, query, fromTime, null)) {

            if (resultSet != null) {

                while (resultSet.next()) {
                    try {

                        Long value = resultSet.getLong("VALUE");
                        String spaceName = resultSet.getString("SPACE_NAME");
                        String instanceId = resultSet.getString("PU_INSTANCE_ID");
                        String dataTypeName = resultSet.getString("DATA_TYPE_NAME");
                        // The partition number is the integer before the first '_' of
                        // PU_INSTANCE_ID, or the whole id when there is none; both "4_1" and "4"
                        // give 4. The text must be numeric, because Integer.valueOf otherwise
                        // throws NumberFormatException, which is not an SQLException.
                        Integer partitionId = instanceId.contains(PARTITION_ID_DELIMETER) ? Integer.valueOf(instanceId.substring(0, instanceId.indexOf(PARTITION_ID_DELIMETER))) : Integer.valueOf(instanceId);

                        if (_logger.isTraceEnabled()) {
                            _logger.trace("Value:" + value);
                        }

                        // Creates the per-space and per-type maps on first use, so each level
                        // exists only for spaces and types that actually have rows.
                        Map<String, Map<Integer, Long>> spaceReadCountsMap = retValue.get(spaceName);

                        if(spaceReadCountsMap == null) {
                            spaceReadCountsMap = new HashMap<>();
                            retValue.put(spaceName, spaceReadCountsMap);
                        }

                        Map<Integer, Long> dataTypeMap = spaceReadCountsMap.get(dataTypeName);
                        if(dataTypeMap == null) {
                            dataTypeMap = new HashMap<>();
                            spaceReadCountsMap.put(dataTypeName, dataTypeMap);
                        }

                        dataTypeMap.put(partitionId, value);
                    } catch (SQLException e) {
                        if (_logger.isErrorEnabled()) {
                            _logger.error(e.toString(), e);
                        }
                    }

                }
            }
        }
        catch (SQLSyntaxErrorException exc) {
            handleSqlSyntaxErrorException(exc);
        }
        catch (SQLException e) {
            if (_logger.isErrorEnabled()) {
                _logger.error(e.toString(), e);
            }
        }

        return retValue;
    }

    /**
     * Key for the inner maps of the extended readers; for example, host "h1" and pid "4321" give
     * "h1:4321".
     */
    private static String createHostPidKey(String host, String pid) {
        return host + ":" + pid;
    }

    /**
     * Overload without a service name, for the single-parameter all-services queries.
     */
    private static Map<Long, Map<String, Number>> getExtendedMetricsFromHsqlDb(Connection connection,
            ValueType type,
            long fromTime,
            String query,
            boolean removeLastTimestamp) {

        return getExtendedMetricsFromHsqlDb(connection,
                type,
                fromTime,
                null,
                query,
                removeLastTimestamp);

    }

    /**
     * Returns bucket time → (host:pid → value), so each bucket holds one entry per process. Rows
     * come ordered by bucket time. When removeLastTimestamp is set, the whole inner map of the
     * last bucket read is removed, dropping every process's value for that bucket. Returns an
     * empty map on failure.
     */
    private static synchronized Map<Long, Map<String, Number>> getExtendedMetricsFromHsqlDb(Connection connection,
            ValueType type,
            long fromTime,
            String serviceName,
            String query,
            boolean removeLastTimestamp) {

        Map<Long, Map<String, Number>> retValue = new LinkedHashMap<>();
        // A null result set means the statement could not be prepared; the method then returns the
        // empty map.
        try (ResultSet resultSet = executeQuery(connection, query, fromTime, serviceName)) {
            if (resultSet != null) {

                Timestamp time = null;
                while (resultSet.next()) {
                    try {
                        time = resultSet.getTimestamp("TIME");

                        long timestamp = time.getTime();
                        Number value;
                        if (type.equals(ValueType.LONG_VALUE)) {
                            value = resultSet.getLong("VALUE");
                        }
                        else {
                            value = resultSet.getDouble("VALUE");
                        }

                        String host = resultSet.getString("HOST");
                        String pid = resultSet.getString("PID");

                        if (_logger.isTraceEnabled()) {
                            _logger.trace(time + " | " + value + " | " + host + " | " + pid);
                        }

                        // computeIfAbsent creates the per-bucket map when the first process for
                        // that time is seen. The outer LinkedHashMap keeps buckets in first-seen
                        // order.
                        Map<String, Number> internalMap = retValue.computeIfAbsent(timestamp, k -> new HashMap<>());

                        internalMap.put(createHostPidKey(host, pid), value);
                    }
                    catch (SQLException sqle) {
                        if (_logger.isErrorEnabled()) {
                            _logger.error(sqle.toString(), sqle);
                        }
                    }

                }

                // time holds the TIME of the last row that reached the assignment, which is the
                // newest bucket under ORDER BY TIME. It is null when there were no rows, in which
                // case nothing is removed.
                if (removeLastTimestamp && time != null) {
                    //The last record should be removed from the map
                    //because a metric may still be collected for this instance.
                    retValue.remove(time.getTime());
                }
            }
        }
        catch (SQLSyntaxErrorException exc) {
            handleSqlSyntaxErrorException(exc);
        }
        catch (SQLException e) {
            if (_logger.isErrorEnabled()) {
                _logger.error(e.toString(), e);
            }
        }

        return retValue;
    }

    /**
     * Errors whose message names a missing object or column are logged at warn level. Any other
     * syntax error, including one with no message, is logged at error level.
     */
    private static void handleSqlSyntaxErrorException(SQLSyntaxErrorException exc) {
        String message = exc.getMessage();
        if (message != null && (message.contains("user lacks privilege or object not found") ||
                message.contains("Column not found:"))) {
            if (_logger.isWarnEnabled()) {
                _logger.warn(exc.toString(), exc);
            }
        }
        else if (_logger.isErrorEnabled()) {
            _logger.error(exc.toString(), exc);
        }
    }

    /**
     * The alert getters average each instance over the last UTILIZATION_TIME_FRAME and group the
     * results by service name.
     */
    public static Map<String, ServiceUtilizationAlertsWrapper> getCpuUtilizationInfoFromHsqlDb(Connection connection) {
        return getAlertsUtilizationInfoFromHsqlDb(connection, ValueType.DOUBLE_VALUE, SELECT_PROCESS_CPU_USED_PERCENT_QUERY,
                System.currentTimeMillis() - UTILIZATION_TIME_FRAME);
    }

    public static Map<String, ServiceUtilizationAlertsWrapper> getRamUtilizationPercentInfoFromHsqlDb(Connection connection) {
        return getAlertsUtilizationInfoFromHsqlDb(connection, ValueType.DOUBLE_VALUE, SELECT_JVM_MEMORY_HEAP_USED_PERCENT_QUERY,
                System.currentTimeMillis() - UTILIZATION_TIME_FRAME);
    }

    public static Map<String, ServiceUtilizationAlertsWrapper> getRamUtilizationBytesInfoFromHsqlDb(Connection connection) {
        // Byte values are read as longs; the CPU and percentage getters read doubles.
        return getAlertsUtilizationInfoFromHsqlDb(connection, ValueType.LONG_VALUE, SELECT_JVM_MEMORY_HEAP_USED_BYTES_QUERY,
                System.currentTimeMillis() - UTILIZATION_TIME_FRAME);
    }

    public static Map<String, ServiceUtilizationAlertsWrapper> getReplicationRedologSizeUtilizationInfoFromHsqlDb(Connection connection) {
        return getAlertsUtilizationInfoFromHsqlDb(connection, ValueType.LONG_VALUE, SELECT_SPACE_REPLICATION_REDO_LOG_SIZE_QUERY,
                System.currentTimeMillis() - UTILIZATION_TIME_FRAME);
    }

    public static Map<String, ServiceUtilizationAlertsWrapper> getReplicationRedologUsedPercentUtilizationInfoFromHsqlDb(Connection connection) {
        return getAlertsUtilizationInfoFromHsqlDb(connection, ValueType.DOUBLE_VALUE, SELECT_SPACE_REPLICATION_REDO_LOG_USED_PERCENT_QUERY,
                System.currentTimeMillis() - UTILIZATION_TIME_FRAME);
    }

    public static Map<String, ServiceUtilizationAlertsWrapper> getSpaceInstancesRamUtilizationBytesInfoFromHsqlDb(Connection connection) {
        // Same SQL as getRamUtilizationBytesInfoFromHsqlDb, but with a five-minute window instead
        // of one minute.
        return getAlertsUtilizationInfoFromHsqlDb(connection, ValueType.LONG_VALUE, SELECT_JVM_MEMORY_HEAP_USED_BYTES_FOR_ALL_SPACES_LIMITED_BY_LAST_TIME_QUERY,
                System.currentTimeMillis() - HISTORY_TIME_FRAME);
    }

    /**
     * Returns service name → wrapper, with services in first-seen order. Each row adds one
     * instance's average to its service's wrapper. Rows with an empty PU_NAME never arrive,
     * because every query passed here excludes them.
     */
    private static synchronized Map<String, ServiceUtilizationAlertsWrapper> getAlertsUtilizationInfoFromHsqlDb(Connection connection,
                                                                                                   ValueType utilizationAlertType, String query, long fromTimestamp) {
        Map<String, ServiceUtilizationAlertsWrapper> resultsMap = new LinkedHashMap<>();
        // Only the start time is bound: the alert queries have no service parameter.
        try (ResultSet resultSet = executeQuery(connection, query, fromTimestamp, null)) {

            if (resultSet != null) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Select alerts query, utilizationAlertType=" + utilizationAlertType +
                            ", fromTimestamp=" + fromTimestamp +
                            ", fromTimestamp date:" + new Date(fromTimestamp) +
                            ", query=" + query);
                }
                while (resultSet.next()) {
                    try {
                        Number avgUtilization;
                        if (utilizationAlertType.equals(ValueType.LONG_VALUE)) {
                            avgUtilization = resultSet.getLong("VALUE");
                        }
                        else {
                            avgUtilization = resultSet.getDouble("VALUE");
                        }

                        String puName = resultSet.getString("PU_NAME");
                        String puInstanceId = resultSet.getString("PU_INSTANCE_ID");

                        if (_logger.isTraceEnabled()) {
                            _logger.trace(puName + " | " +
                                    avgUtilization + " | " +
                                    puInstanceId);
                        }
                        ServiceUtilizationAlertsWrapper serviceUtilizationAlertsWrapper = resultsMap.get(puName);
                        if (serviceUtilizationAlertsWrapper == null) {
                            serviceUtilizationAlertsWrapper = new ServiceUtilizationAlertsWrapper(puName);
                            resultsMap.put(puName, serviceUtilizationAlertsWrapper);
                        }

                        // The query returns one row per (PU_NAME, PU_INSTANCE_ID) pair, so each
                        // instance is added to its wrapper once per call.
                        serviceUtilizationAlertsWrapper.addInstanceAvgUtilization(puInstanceId, avgUtilization);

                    } catch (SQLException e) {
                        if (_logger.isErrorEnabled()) {
                            _logger.error(e.toString(), e);
                        }
                    }

                }
            }
        }
        catch (SQLSyntaxErrorException exc) {
            handleSqlSyntaxErrorException(exc);
        }
        catch (SQLException e) {
            if (_logger.isErrorEnabled()) {
                _logger.error(e.toString(), e);
            }
        }

        if (_logger.isDebugEnabled()) {
            // Logs the whole result as an array of entries; the sized array lets toArray fill it
            // directly.
            _logger.debug("Select alerts query, results=" + Arrays.toString(resultsMap.entrySet().toArray(new Map.Entry[resultsMap.size()])));
        }

        return resultsMap;
    }

    /**
     * Binds parameter 1 to the start time, and binds parameter 2 to serviceName only when it is
     * non-null, then runs the cached statement. Returns null when the statement could not be
     * prepared. It is called only from synchronized readers, so a shared statement is never
     * re-bound while its result set is being read; under JDBC, re-executing a statement closes the
     * result set it returned before.
     */
    private static ResultSet executeQuery(Connection connection, String query, long fromTimestamp, String serviceName) throws SQLException {
        ResultSet resultSet = null;
        PreparedStatement preparedStatement = getPreparedStatement(connection, query);
        if (preparedStatement != null) {
            preparedStatement.setTimestamp(1, new Timestamp(fromTimestamp));
            if (serviceName != null) {
                preparedStatement.setString(2, serviceName);
            }

            long startTimestamp = System.currentTimeMillis();
            // The elapsed time logged at debug level covers only executeQuery, not the reading of
            // rows.
            resultSet = preparedStatement.executeQuery();
            if (_logger.isDebugEnabled()) {
                _logger.debug("Executing query [" + query + "] with service name [" + (serviceName == null? "-" : serviceName) + "] from time [" + new Date(fromTimestamp) + "] took [" + (System.currentTimeMillis() - startTimestamp) + "] msec.");
            }
        }
        return resultSet;
    }

    /**
     * Looks up the statement by its exact query text and prepares it on the given connection only
     * on a miss. A syntax error is not cached: the method returns null, and a later call tries to
     * prepare again, for example once the table exists. A missing-object message is logged at
     * debug level and other syntax errors at error level. Any other SQLException propagates to the
     * caller.
     */
    public static synchronized PreparedStatement getPreparedStatement(Connection connection, String query) throws SQLException {
            PreparedStatement preparedStatement = preparedStatements.get(query);
            if (preparedStatement == null) {
                try {
                    preparedStatement = connection.prepareStatement(query);
                    preparedStatements.put(query, preparedStatement);
                }
                catch (SQLSyntaxErrorException e) {
                    //This can happen in case the table does not exist.
                    if (e.getMessage() != null && e.getMessage().contains("user lacks privilege or object not found")) {
                        // At debug level only the message is logged, without the stack trace,
                        // since this case repeats on every call until the object exists.
                        if (_logger.isDebugEnabled()) {
                            _logger.debug(e.toString());
                        }
                    }
                    else if (_logger.isErrorEnabled()) {
                        _logger.error(e.toString(), e);
                    }
                }
            }
            // Null only when preparing failed with a syntax error.
            return preparedStatement;
    }

    /**
     * Boolean.getBoolean returns true only when the system property named by the constant exists
     * and equals "true", ignoring case.
     */
    private static boolean isDevMode() {
        return Boolean.getBoolean(Constants.SYSTEM_PROPERTY_DEV_MODE);
    }
}
