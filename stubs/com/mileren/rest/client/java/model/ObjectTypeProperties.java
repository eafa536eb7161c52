/*
 * Stand-in for the REST client's model: one property of a space type and its Java type.
 */
package com.mileren.rest.client.java.model;

public class ObjectTypeProperties {
    private String name;
    private String objectType;

    public String getName() {
        return name;
    }

    public String getObjectType() {
        return objectType;
    }
}
