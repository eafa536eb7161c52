/*
 * Stand-in for the REST client's model: a space type's entries per partition.
 */
package com.mileren.rest.client.java.model;

import java.util.ArrayList;

public class DataTypeCountPerPartitions extends ArrayList<DataTypeCountPerPartition> {
}
