/*
 * Stand-in for the platform's JDBC table description: id, columns, indexes and primary key.
 */
package com.mileren.utils.jdbc;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.List;

public class TableInfo {
    private final TableId id;
    private final List<ColumnInfo> columns = new ArrayList<>();
    private final List<IndexInfo> indexes = new ArrayList<>();
    private final List<String> primaryKey = new ArrayList<>();

    TableInfo(TableId id) {
        this.id = id;
    }

    public TableId getId() {
        return id;
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    public List<IndexInfo> getIndexes() {
        return indexes;
    }

    public List<String> getPrimaryKey() {
        return primaryKey;
    }

    public static class TableId {
        private final String name;
        private final String schema;
        private final String catalog;
        private final String type;

        TableId(String name, String schema, String catalog, String type) {
            this.name = name;
            this.schema = schema;
            this.catalog = catalog;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getSchema() {
            return schema;
        }

        public String getCatalog() {
            return catalog;
        }

        public String getType() {
            return type;
        }
    }

    public static class ColumnInfo {
        private final String name;
        private final JDBCType type;

        ColumnInfo(String name, JDBCType type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public JDBCType getType() {
            return type;
        }
    }

    public static class IndexInfo {
        private final String name;
        private final List<String> columns = new ArrayList<>();

        IndexInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public List<String> getColumns() {
            return columns;
        }
    }
}
