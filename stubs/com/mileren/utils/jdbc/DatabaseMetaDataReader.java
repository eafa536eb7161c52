/*
 * Stand-in for the platform's JDBC metadata reader: connects with a driver taken from the
 * classpath or from a jar (a path or a URL), and reads the tables of the database with their
 * columns, indexes and primary keys through java.sql.DatabaseMetaData.
 */
package com.mileren.utils.jdbc;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DatabaseMetaDataReader {
    private final String url;
    private final Properties properties;
    private final Driver driver;

    private DatabaseMetaDataReader(String url, Properties properties, Driver driver) {
        this.url = url;
        this.properties = properties;
        this.driver = driver;
    }

    public List<TableInfo> getTables() throws SQLException {
        try (Connection connection = driver.connect(url, properties)) {
            if (connection == null) {
                throw new SQLException("The driver " + driver.getClass().getName() + " does not accept the URL " + url, "08001");
            }
            DatabaseMetaData metaData = connection.getMetaData();
            List<TableInfo> tables = new ArrayList<>();
            try (ResultSet rs = metaData.getTables(null, null, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    tables.add(new TableInfo(new TableInfo.TableId(rs.getString("TABLE_NAME"), rs.getString("TABLE_SCHEM"),
                            rs.getString("TABLE_CAT"), rs.getString("TABLE_TYPE"))));
                }
            }
            for (TableInfo table : tables) {
                readTable(metaData, table);
            }
            return tables;
        }
    }

    private void readTable(DatabaseMetaData metaData, TableInfo table) throws SQLException {
        TableInfo.TableId id = table.getId();
        try (ResultSet rs = metaData.getColumns(id.getCatalog(), id.getSchema(), id.getName(), "%")) {
            while (rs.next()) {
                table.getColumns().add(new TableInfo.ColumnInfo(rs.getString("COLUMN_NAME"), toJdbcType(rs.getInt("DATA_TYPE"))));
            }
        }
        Map<String, TableInfo.IndexInfo> indexes = new LinkedHashMap<>();
        try (ResultSet rs = metaData.getIndexInfo(id.getCatalog(), id.getSchema(), id.getName(), false, true)) {
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                indexes.computeIfAbsent(indexName, TableInfo.IndexInfo::new).getColumns().add(rs.getString("COLUMN_NAME"));
            }
        }
        table.getIndexes().addAll(indexes.values());
        Map<Short, String> primaryKey = new java.util.TreeMap<>();
        try (ResultSet rs = metaData.getPrimaryKeys(id.getCatalog(), id.getSchema(), id.getName())) {
            while (rs.next()) {
                primaryKey.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        table.getPrimaryKey().addAll(primaryKey.values());
    }

    private static JDBCType toJdbcType(int type) {
        try {
            return JDBCType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return JDBCType.OTHER;
        }
    }

    public static class Builder {
        private final String url;
        private Properties properties = new Properties();
        private String driverClassName;
        private URL driverJar;

        public Builder(String url) {
            this.url = url;
        }

        public Builder properties(Properties properties) {
            this.properties = properties;
            return this;
        }

        public Builder driver(String className) {
            this.driverClassName = className;
            this.driverJar = null;
            return this;
        }

        public Builder driver(String className, Path jar) throws MalformedURLException {
            return driver(className, jar.toUri().toURL());
        }

        public Builder driver(String className, URL jar) {
            this.driverClassName = className;
            this.driverJar = jar;
            return this;
        }

        public DatabaseMetaDataReader build() throws ReflectiveOperationException {
            ClassLoader loader = driverJar == null ? Thread.currentThread().getContextClassLoader()
                    : new URLClassLoader(new URL[]{driverJar}, getClass().getClassLoader());
            Driver driver = (Driver) Class.forName(driverClassName, true, loader).getDeclaredConstructor().newInstance();
            return new DatabaseMetaDataReader(url, properties, driver);
        }
    }
}
