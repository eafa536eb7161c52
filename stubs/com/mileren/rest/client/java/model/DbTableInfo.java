/*
 * Stand-in for the REST client's model of one database table, as the server's DbService writes it:
 * {"name":..,"suggestedPojoClassName":..,"schema":..,"catalog":..,"type":..,
 *  "columns":[..],"indexes":[..],"primaryKeys":[..]}. The server leaves out empty index and
 * primary key lists; absent lists read as empty lists here.
 */
package com.mileren.rest.client.java.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class DbTableInfo {
    private String name;
    @SerializedName("suggestedPojoClassName")
    private String suggestedClassName;
    private List<DbTableColumnInfo> columns;
    private List<DbTableIndexInfo> indexes;
    private List<String> primaryKeys;

    public String getName() {
        return name;
    }

    public String getSuggestedClassName() {
        return suggestedClassName;
    }

    public List<DbTableColumnInfo> getColumns() {
        return columns != null ? columns : Collections.emptyList();
    }

    public List<DbTableIndexInfo> getIndexes() {
        return indexes != null ? indexes : Collections.emptyList();
    }

    public List<String> getPrimaryKeys() {
        return primaryKeys != null ? primaryKeys : Collections.emptyList();
    }

    @Override
    public String toString() {
        return name;
    }
}
