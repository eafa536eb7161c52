/*
 * Stand-in for the REST client's model: a space type's id, routing and indexes.
 */
package com.mileren.rest.client.java.model;

import java.util.List;

public class ObjectTypeMetadata {
    private String id;
    private String routing;
    private List<IndexAndTypes> indexes;

    public String getId() {
        return id;
    }

    public String getRouting() {
        return routing;
    }

    public List<IndexAndTypes> getIndexes() {
        return indexes;
    }
}
