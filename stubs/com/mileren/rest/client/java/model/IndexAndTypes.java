/*
 * Stand-in for the REST client's model: one index of a space type.
 */
package com.mileren.rest.client.java.model;

public class IndexAndTypes {
    private String name;
    private String type;
}
