/*
 * Stand-in for the REST client's model of one table index, as the server's DbService writes it:
 * {"name":..,"columns":[..]}.
 */
package com.mileren.rest.client.java.model;

import java.util.Collections;
import java.util.List;

public class DbTableIndexInfo {
    private String name;
    private List<String> columns;

    public String getName() {
        return name;
    }

    public List<String> getColumns() {
        return columns != null ? columns : Collections.emptyList();
    }
}
