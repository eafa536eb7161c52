/*
 * Runs an HSQL database server inside this process and optionally purges old metric rows on a
 * schedule. The constructor configures and starts the server, waits until it is online, and
 * applies a files defrag setting. Given a retention policy, it also schedules a DeleteTask at a
 * fixed delay. A single lazily created JDBC connection is shared by startup, shutdown and the
 * delete task, and it is dropped after connection-type SQL errors so the next use opens a new one.
 * close stops the scheduler, issues SQL SHUTDOWN, then stops the server and waits for its shutdown
 * state.
 */
package com.mileren.newwebui.db;

import com.mileren.internal.utils.GsEnv;
import com.mileren.metrics.hsqldb.SystemMetrics;
import com.mileren.metrics.hsqldb.SystemMetricsManager;
import com.mileren.newwebui.HsqlDbDataHandler;
import com.mileren.time.SystemTime;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.hsqldb.Server;
import org.hsqldb.persist.HsqlProperties;
import org.hsqldb.server.ServerAcl;
import org.hsqldb.server.ServerConfiguration;
import org.hsqldb.server.ServerConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This object is responsible for managing HSQL Server
 */
public class HsqlServerBean implements Closeable {

    private static final Logger _logger = LoggerFactory.getLogger(HsqlServerBean.class.getName());

    private final Server hsqlServer;
    private final ScheduledExecutorService scheduler;
    private final DataSource dataSource;
    /**
     * Volatile together with connectionLock for double-checked lazy creation; null means the next
     * caller opens a fresh connection.
     */
    private volatile Connection connection;
    private final Object connectionLock = new Object();

    private static final int FILES_DEFRAG_THRESHOLD_DEFAULT = 50;
    /**
     * Read once at class load, falling back to 50; the value is sent as SET FILES DEFRAG on each
     * start.
     */
    private static final int filesDefrag = GsEnv.propertyInt("com.gs.ui.metrics.db.files-defrag-threshold").get(FILES_DEFRAG_THRESHOLD_DEFAULT);

    HsqlServerBean(Properties properties, DataSource dataSource, RetentionPolicy retentionPolicy) throws IOException {
        this.dataSource = dataSource;

        // Keep HSQL from reconfiguring the logging setup
        System.setProperty("hsqldb.reconfig_logging", "false");

        final HsqlProperties hsqlProperties = new HsqlProperties(properties);
        ServerConfiguration.translateDefaultDatabaseProperty(hsqlProperties);
        hsqlServer = new Server();

        // Enforce non-embedded behavior
        hsqlServer.setRestartOnShutdown(false);
        // Keeps the server's own shutdown from calling System.exit and so ending this process.
        hsqlServer.setNoSystemExit(true);

        try {
            hsqlServer.setProperties(hsqlProperties);
        } catch (ServerAcl.AclFormatException e) {
            // ACL format errors are wrapped so the constructor reports every setup failure as
            // IOException.
            throw new IOException("Failed to set HSQL properties", e);
        }
        start();

        // Retention setup
        if(retentionPolicy != null){
            // The delay serves as both the initial delay and the gap between runs. With PT1M the
            // first purge runs one minute after startup, then one minute after each run ends.
            long durationInMillis = retentionPolicy.getDelayDuration().toMillis();
            _logger.info("Retention Policy activated [delayDuration=" + retentionPolicy.getDelayDuration() + ", retainDuration=" + retentionPolicy.getRetainDuration() + "]");
            // A single thread with fixed delay, so purge runs never overlap each other.
            scheduler = Executors.newScheduledThreadPool(1);
            scheduler.scheduleWithFixedDelay(new DeleteTask(retentionPolicy.getRetainDuration()), durationInMillis, durationInMillis, TimeUnit.MILLISECONDS);
        }
        else
            scheduler = null;
    }

    @Override
    public void close() {
        if(scheduler != null)
            scheduler.shutdown();
        stop();
    }

    public void start() throws IOException {
        _logger.info("HSQL Server Startup sequence initiated");
        hsqlServer.start();

        // Polls for up to 5 seconds in 100 ms steps. Not reaching online stops the server and
        // throws, so construction fails.
        if(waitForStatus(ServerConstants.SERVER_STATE_ONLINE))
            _logger.info("HSQL Server listening on port " + hsqlServer.getPort());
        else {
            hsqlServer.stop();
            throw new IOException("HSQL Server failed to start - state=" + hsqlServer.getState());
        }

        // Execute params if needed
        Connection connection = null;
        try {
            connection = getOrCreateConnection();
            try (Statement statement = connection.createStatement()) {
                _logger.info("Invoking [SET FILES DEFRAG " + filesDefrag + "]");
                statement.execute("SET FILES DEFRAG " + filesDefrag);
            }
        }
        catch (SQLException e) {
            // Only connection-type errors discard the shared connection; the defrag failure is
            // logged and startup still completes.
            resetConnectionIfNeeded(e, connection);
            _logger.error("Invoking [SET FILES DEFRAG " + filesDefrag + "] failed due to " + e.getMessage(), e);
        }
    }

    private void stop() {
        _logger.info("HSQL Server Shutdown sequence initiated");

        Connection connection = null;
        try {
            connection = getOrCreateConnection();
            try (Statement statement = connection.createStatement()) {
                statement.execute("SHUTDOWN");
            }
        } catch (SQLException e) {
            // A failed SQL SHUTDOWN is logged, and the server is still told to close connections
            // and stop below.
            resetConnectionIfNeeded(e, connection);
            _logger.error("HSQL Server Shutdown failed: " + e.getMessage(), e);
        }

        hsqlServer.signalCloseAllServerConnections();
        hsqlServer.stop();

        if(waitForStatus(ServerConstants.SERVER_STATE_SHUTDOWN))
            _logger.info("HSQL Server Shutdown completed");
        else
            _logger.warn("HSQL Server failed to shutdown properly");
    }

    /**
     * The null check outside the lock skips locking once a connection exists; the second check
     * inside stops two threads from both opening one.
     */
    private Connection getOrCreateConnection() throws SQLException {
        if (connection == null) {
            synchronized (connectionLock) {
                if (connection == null) {
                    connection = dataSource.getConnection();
                }
            }
        }
        return connection;
    }

    private void resetConnectionIfNeeded(SQLException e, Connection connection) {
        // Other SQL errors keep the connection. The identity check stops a thread from discarding
        // a newer connection that another thread has already created.
        if (connection != null && (e instanceof SQLTransientConnectionException || e instanceof SQLNonTransientConnectionException)) {
            synchronized (connectionLock) {
                if (connection == this.connection) {
                    this.connection = null;
                    try {
                        connection.close();
                    } catch (SQLException ex) {
                        _logger.debug("Failed to close connection: " + e);
                    }
                }
            }
        }
    }

    private boolean waitForStatus(int expectedStatus){
        return waitForStatus(expectedStatus, 5000L, 100L);
    }

    /**
     * Returns true as soon as the state matches. With 5000 ms and 100 ms steps that is at most
     * about 50 polls; it returns false on timeout, or on interrupt after restoring the interrupt
     * flag.
     */
    private boolean waitForStatus(int expectedStatus, long timeout, long pollingInterval){
        final long currTime = SystemTime.timeMillis();
        while(SystemTime.timeMillis() < (currTime + timeout)){
            try {
                if(hsqlServer.getState() != expectedStatus)
                    Thread.sleep(pollingInterval);
                else
                    return true;
            }
            catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                _logger.warn("Interrupted while shutting down HSQL Server");
                return false;
            }
        }
        return false;
    }

    private class DeleteTask implements Runnable {

        private final long retainInSeconds;
        /**
         * Keyed by metric, so each table has exactly one prepared query text; insertion order
         * fixes the purge order.
         */
        private final Map<SystemMetrics, String> queries;

        DeleteTask(Duration retainDuration) {
            // toMinutes truncates, so anything below a whole minute is dropped: PT10M gives 600
            // seconds and PT90S gives 60.
            this.retainInSeconds = retainDuration.toMinutes() * 60;
            this.queries = new LinkedHashMap<>();

            // calculate static queries
            Collection<SystemMetrics> systemMetrics = SystemMetricsManager.getSystemMetricTables();
            for (SystemMetrics metric : systemMetrics) {
                queries.put(metric, createDeleteQuery(metric.getTableName()));
            }
        }

        private String createDeleteQuery(String tableName) {
            // Deletes rows whose TIME is older than now minus the bound retain seconds. At most
            // 10000 rows go per table per run, so a large backlog is purged over several runs.
            return "DELETE FROM " + tableName + " " +
                    "WHERE " + "TIMESTAMP(UNIX_TIMESTAMP(TIME)) < TIMESTAMP(UNIX_TIMESTAMP(LOCALTIMESTAMP) - ?) and rownum() <= 10000";
        }

        @Override
        public void run() {
            // pick up metric tables added since the last run
            loadDynamicSystemMetricTables();

            for (Map.Entry<SystemMetrics, String> entry : queries.entrySet()) {

                Connection connection = null;
                try {
                    connection = getOrCreateConnection();
                    String query = entry.getValue();
                    PreparedStatement statement = HsqlDbDataHandler.getPreparedStatement(connection, query);
                    // A null statement skips that table for this run only.
                    if (statement == null)
                        continue;

                    statement.setLong(1, retainInSeconds);
                    int count = statement.executeUpdate();
                    if(_logger.isDebugEnabled()){
                        _logger.debug("Execute query: " + query + " , retained count=" + count);
                    }
                } catch (SQLException e) {
                    // A failure on one table is logged and the loop continues with the next table.
                    resetConnectionIfNeeded(e, connection);
                    _logger.warn("Failed to execute retention policy for " + entry.getKey().getTableName(), e);
                }
            }
        }

        private void loadDynamicSystemMetricTables() {
            // Tables already present keep their query; only metrics not yet in the map get one.
            Collection<SystemMetrics> systemMetrics = SystemMetricsManager.getSystemMetricTables();
            for (SystemMetrics metric : systemMetrics) {
                if (!queries.containsKey(metric)) {
                    queries.put(metric, createDeleteQuery(metric.getTableName()));
                }
            }
        }
    }
}
