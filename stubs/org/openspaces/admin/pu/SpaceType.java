/*
 * Stand-in for a type stored in a space: its id and routing properties, indexes, properties with
 * their Java types, registered notify templates and its entries (JSON objects).
 */
package org.openspaces.admin.pu;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpaceType {
    private String name;
    private String id;
    private String routing;
    private List<Map<String, String>> indexes = new ArrayList<>();
    private LinkedHashMap<String, String> properties = new LinkedHashMap<>();
    private int notifyTemplates;
    private List<JsonObject> entries = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getRouting() {
        return routing;
    }

    /**
     * Each index as {"name": property, "type": index type}.
     */
    public List<Map<String, String>> getIndexes() {
        return indexes;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public int getNotifyTemplates() {
        return notifyTemplates;
    }

    public List<JsonObject> getEntries() {
        return entries;
    }
}
