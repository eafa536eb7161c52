/*
 * Stand-in for the REST client's model: the metadata of a space's types by type name.
 */
package com.mileren.rest.client.java.model;

import java.util.HashMap;

public class ObjectsTypesMetadata extends HashMap<String, ObjectTypeMetadata> {
}
