/*
 * Stand-in for the REST client's request model that asks for a generated stateful processing
 * unit: the service settings, the database settings and the tables read from that database.
 * Read with Gson from {"spaceConfig":{...},"dbConfig":{...},"dbMetadata":[...tables...]}.
 */
package com.mileren.rest.client.java.model;

import java.util.Collections;
import java.util.List;

public class GenerateStatefulPuRequest {
    private SpaceConfig spaceConfig;
    private DbConfig dbConfig;
    private List<DbTableInfo> dbMetadata;

    public SpaceConfig getSpaceConfig() {
        return spaceConfig;
    }

    public DbConfig getDbConfig() {
        return dbConfig;
    }

    /** The tables; an absent list reads as an empty one. */
    public List<DbTableInfo> getDbMetadata() {
        return dbMetadata != null ? dbMetadata : Collections.emptyList();
    }
}
