/*
 * Converts REST client statistics for one space data type into a message. The message holds entry
 * and notify template counts, id and routing, indexes, property descriptions, and per-partition
 * object and read counts. All three constructors funnel into the eight-argument one. It copies
 * each collection into this package's message types only when the collection is non-null and
 * non-empty, and otherwise leaves the field null. Both per-partition lists end up in ascending
 * partition order.
 */
package com.mileren.newwebui.websockets.events.spaces;

import com.mileren.rest.client.java.model.DataTypeCountPerPartition;
import com.mileren.rest.client.java.model.DataTypeCountPerPartitions;
import com.mileren.rest.client.java.model.IndexAndTypes;
import com.mileren.rest.client.java.model.ObjectTypeProperties;
import com.mileren.rest.client.java.model.ObjectTypesProperties;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpaceTypeStatistics {

	private Integer entries;
	private Integer notifyTemplates;
	private String id;
	private String routing;
	private List<IndexAndTypes> indexes;
	private List<SpaceObjectTypeProperties> spaceObjectsTypeProperties;
	private List<SpaceDataTypeCountPerPartitions> dataTypeCounts;
	private List<SpaceDataTypesReadCount> dataTypesReadCounts;

	/**
	 * Builds a message that carries only the read counts per partition; every other field stays
	 * null.
	 */
	public SpaceTypeStatistics(Map<Integer, Long> dataTypesReadCountsMap) {
		this(null, null, null, null, null, null, null, dataTypesReadCountsMap);
	}

	/**
	 * Keeps the entry and notify template counts and the per-partition object counts. The id,
	 * routing, indexes, properties and read counts stay null.
	 */
	public SpaceTypeStatistics(Integer entries, Integer notifyTemplates, DataTypeCountPerPartitions dataTypeCountPerTypeAndPartitions) {
		this(entries, notifyTemplates, null, null, null, null, dataTypeCountPerTypeAndPartitions, null);
	}

	public SpaceTypeStatistics(Integer entries, Integer notifyTemplates, String id, String routing, List<IndexAndTypes> indexes, ObjectTypesProperties objectsTypeProperties,
			DataTypeCountPerPartitions dataTypeCountPerTypeAndPartitions, Map<Integer, Long> dataTypesReadCountsMap) {
		this.entries = entries;
		this.notifyTemplates = notifyTemplates;
		this.id = id;
		this.routing = routing;
		// The indexes list is stored as the same reference. The other collections are converted
		// into new lists.
		this.indexes = indexes;

		// An empty properties collection is treated like null, so the field stays null instead of
		// holding an empty list.
		if (objectsTypeProperties != null && !objectsTypeProperties.isEmpty()) {
			spaceObjectsTypeProperties = new ArrayList<SpaceObjectTypeProperties>(objectsTypeProperties.size());
			for (ObjectTypeProperties objectTypeProperties : objectsTypeProperties) {
				spaceObjectsTypeProperties
						.add(new SpaceObjectTypeProperties(objectTypeProperties.getName(), objectTypeProperties.getObjectType()));
			}
		}

		if (dataTypeCountPerTypeAndPartitions != null && !dataTypeCountPerTypeAndPartitions.isEmpty()) {
			dataTypeCounts = new ArrayList<SpaceDataTypeCountPerPartitions>(dataTypeCountPerTypeAndPartitions.size());

			// Each partition entry becomes a SpaceDataTypeCountPerPartitions with its partition id
			// and object count, in the source's iteration order until the sort below.
			for (DataTypeCountPerPartition dataTypeCountPerPartition : dataTypeCountPerTypeAndPartitions) {
				dataTypeCounts.add(new SpaceDataTypeCountPerPartitions(dataTypeCountPerPartition.getPartitionId(), dataTypeCountPerPartition.getObjectsCount()));
			}

			//sort by partitionId
			dataTypeCounts.sort(Comparator.comparing(SpaceDataTypeCountPerPartitions::getPartitionId));
		}
		
		// The Map contract fixes no entry order, so the entries are copied into a list and sorted.
		// For example, {3=10, 1=5} becomes [(1,5), (3,10)].
		if (dataTypesReadCountsMap != null && !dataTypesReadCountsMap.isEmpty()) {
			Set<Map.Entry<Integer, Long>> mapEntries = dataTypesReadCountsMap.entrySet();
			dataTypesReadCounts = new ArrayList<SpaceDataTypesReadCount>(dataTypesReadCountsMap.size());

			for (Map.Entry<Integer, Long> entry : mapEntries) {
				dataTypesReadCounts.add(new SpaceDataTypesReadCount(entry.getKey(), entry.getValue()));
			}

			//sort by partitionId
			dataTypesReadCounts.sort(Comparator.comparing(SpaceDataTypesReadCount::getPartitionId));
		}
	}

	public Integer getEntries() {
		return entries;
	}

	public Integer getNotifyTemplates() {
		return notifyTemplates;
	}

}
