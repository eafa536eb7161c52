package com.mileren.manager.rest.model

/**
 * A space with its topology, the metadata and statistics of its types by type name, and the max
 * heap of the containers that host it.
 */
case class SpaceUtilization(name: String,
                            serviceName: String,
                            persistent: Boolean,
                            secured: Boolean,
                            topology: ProcessingUnitTopology,
                            objectTypesMetadata: Map[String, ObjectTypeMetadata],
                            objectTypes: Map[String, ExtendedSpaceTypeStatistics],
                            spaceMaxHeapInBytes: Long)

case class ObjectTypeMetadata(id: Option[String], routing: Option[String], indexes: List[IndexAndTypes])

case class IndexAndTypes(name: String, `type`: String)

case class ExtendedSpaceTypeStatistics(entries: Int, notifyTemplates: Int, dataTypeCountsPerPartitions: List[DataTypeCountPerPartition])

case class DataTypeCountPerPartition(partitionId: Int, objectsCount: Int)

case class ObjectTypeProperties(name: String, objectType: String)

case class SpaceInstance(id: String, containerId: String, mode: String)

/**
 * The heap report of one space partition, in the shape of
 * com.mileren.newwebui.websockets.events.spaces.HeapReport.
 */
case class HeapReport(duration: String, date: String, startTime: String, timeInMillis: Long, space: SpaceReport)

case class SpaceReport(spaceName: String, instanceId: String, dataTypeCount: Int, types: List[SpaceTypeReport])

case class SpaceTypeReport(numOfEntries: Int,
                           propertiesCount: Int,
                           totalSize: Long,
                           uidSizeCounter: Long,
                           typeName: String,
                           properties: List[SpacePropertyReport],
                           indexes: List[SpaceIndexReport])

case class SpacePropertyReport(size: Long, propertyName: String, repeatedRefs: Int, nulls: Int)

case class SpaceIndexReport(name: String, size: Long)
