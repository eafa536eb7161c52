/*
 * Stand-in for the REST client's model: the properties of a space type.
 */
package com.mileren.rest.client.java.model;

import java.util.ArrayList;

public class ObjectTypesProperties extends ArrayList<ObjectTypeProperties> {
}
