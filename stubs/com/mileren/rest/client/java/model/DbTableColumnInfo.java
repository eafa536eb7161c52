/*
 * Stand-in for the REST client's model of one table column, as the server's DbService writes it:
 * {"name":..,"suggestedFieldName":..,"type":"INTEGER"} (type is a java.sql.JDBCType name).
 */
package com.mileren.rest.client.java.model;

import com.google.gson.annotations.SerializedName;

public class DbTableColumnInfo {
    private String name;
    private String suggestedFieldName;
    @SerializedName("type")
    private String dbType;

    public String getName() {
        return name;
    }

    public String getSuggestedFieldName() {
        return suggestedFieldName;
    }

    public String getDbType() {
        return dbType;
    }
}
