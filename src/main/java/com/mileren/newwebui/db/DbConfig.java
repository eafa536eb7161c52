/*
 * Builds the JDBC data source for the metrics HSQL database and, on one node only, starts the
 * database server behind it. Host, port, name and retention durations come from properties with
 * defaults; the host defaults to the first manager server, or localhost when there is none. The
 * constructor creates the data source first and hands it to the server bean. That bean exists only
 * when shouldStartDb holds, so getHsqlServerBean otherwise returns null.
 */
package com.mileren.newwebui.db;

import com.mileren.internal.utils.GsEnv;
import com.mileren.newwebui.HsqlDbDataHandler;
import com.mileren.newwebui.utils.Constants;
import com.mileren.start.SystemInfo;
import com.mileren.start.SystemLocations;
import com.mileren.start.manager.XapManagerClusterInfo;

import java.io.IOException;
import java.time.Duration;
import java.util.Properties;

import javax.sql.DataSource;

import org.hsqldb.jdbc.JDBCDriver;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class DbConfig {
    private static final String dbHost = GsEnv.property("com.gs.ui.metrics.db.host").get(getDefaultDbHost());
    private static final String dbPort = GsEnv.property("com.gs.ui.metrics.db.port").get("9101");
    private static final String dbName = GsEnv.property("com.gs.ui.metrics.db.name").get("metricsdb");
    /**
     * ISO-8601 durations parsed with Duration.parse: PT1M is one minute and PT10M is ten minutes.
     * An invalid string makes the constructor throw.
     */
    private static final String dbRetentionDelay = GsEnv.property("com.gs.ui.metrics.db.retention.delay-duration").get("PT1M");
    private static final String dbRetentionRetain = GsEnv.property("com.gs.ui.metrics.db.retention.retain-duration").get("PT10M");
    /**
     * Read once at class load; changing the property later has no effect here.
     */
    private static final boolean devMode = Boolean.getBoolean(Constants.SYSTEM_PROPERTY_DEV_MODE);

    private DataSource dataSource;
    private HsqlServerBean hsqlServerBean;

    public DbConfig() throws IOException {
        initDataSource();
        initHsqlServer(dataSource);
    }

    private void initDataSource() {
        DriverManagerDataSource result = new DriverManagerDataSource();
        result.setDriverClassName(JDBCDriver.class.getName());
        result.setUrl("jdbc:hsqldb:hsql://" + dbHost + ":" + dbPort+ '/' + dbName);
        result.setUsername("sa");
        result.setPassword("");

        this.dataSource = result;
    }

    private void initHsqlServer(DataSource dataSource) throws IOException {
        if (!shouldStartDb())
            return;

        Properties properties = new Properties();
        properties.putIfAbsent("server.port", dbPort);
        // Database files are kept under the work "db" directory, named after the database.
        properties.putIfAbsent("server.database.0", SystemLocations.singleton().work("db").resolve(dbName).toString());
        properties.putIfAbsent("server.dbname.0", dbName);

        hsqlServerBean = new HsqlServerBean(properties, dataSource,
                new RetentionPolicy(Duration.parse(dbRetentionDelay), Duration.parse(dbRetentionRetain)));
    }

    private static String getDefaultDbHost() {
        XapManagerClusterInfo managerClusterInfo = SystemInfo.singleton().getManagerClusterInfo();
        return managerClusterInfo.isEmpty() ? "localhost" : managerClusterInfo.getServers()[0].getHost();
    }

    private boolean shouldStartDb() {
        if (devMode)
            return false;
        if (!HsqlDbDataHandler.isHsqlDbMetricsReporterDefined())
            return false;

        XapManagerClusterInfo managerClusterInfo = SystemInfo.singleton().getManagerClusterInfo();
        // Only the process that is the first listed manager server starts the database. Other
        // nodes reach it through dbHost, which defaults to that same first server.
        return !managerClusterInfo.isEmpty() && managerClusterInfo.getServers()[0].equals(managerClusterInfo.getCurrServer());
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public HsqlServerBean getHsqlServerBean() {
        return hsqlServerBean;
    }
}
