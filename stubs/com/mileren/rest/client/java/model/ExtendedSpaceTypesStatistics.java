/*
 * Stand-in for the REST client's model: the statistics of a space's types by type name.
 */
package com.mileren.rest.client.java.model;

import java.util.HashMap;

public class ExtendedSpaceTypesStatistics extends HashMap<String, ExtendedSpaceTypeStatistics> {
}
