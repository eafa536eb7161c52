package com.mileren.manager.rest.model

/**
 * A service with its type and label in lower case, planned topology, instance ids and, for a
 * partitioned service, the counts of its partitions by state.
 */
case class ExtendedProcessingUnit(name: String,
                                  processingUnitType: String,
                                  processingUnitLabel: Option[String],
                                  processingUnitLabelType: Option[String],
                                  topology: ProcessingUnitTopology,
                                  instances: List[String],
                                  disconnectedPartitionsCount: Option[Int],
                                  notAvailablePartitionsCount: Option[Int],
                                  unhealthyPartitionsCount: Option[Int])

/**
 * Partitions and backups per partition for a partitioned service, else the planned instances.
 */
case class ProcessingUnitTopology(schema: Option[String], partitions: Option[Int], backupsPerPartition: Option[Int], instances: Option[Int])

/**
 * One service instance with its JVM figures as fractions of 1 and the state of its partition.
 */
case class ProcessingUnitInstanceUtilization(id: String,
                                             processingUnitName: String,
                                             containerId: String,
                                             hostId: String,
                                             hostAddress: Option[String],
                                             mode: Option[String],
                                             cpuUsedPerc: Option[Double],
                                             memoryHeapUsedPerc: Option[Double],
                                             memoryHeapUsedInBytes: Option[Long],
                                             memoryHeapMaxInBytes: Option[Long],
                                             redoLogSize: Option[Long],
                                             redoLogSizePercent: Option[Double],
                                             maxRedoLogCapacity: Option[Long],
                                             partitionStatus: Option[String],
                                             partitionStatusDescription: Option[String])

/**
 * A service's use of one host. Fractions of 1, except hostUsedRamPercent, which is in percent.
 */
case class ProcessingUnitHostUtilization(puName: String,
                                         hostName: String,
                                         hostAddress: String,
                                         puInstancesCount: Int,
                                         allPusInstancesCount: Int,
                                         puUsedCpu: Double,
                                         hostUsedCpu: Double,
                                         puUsedRamPercent: Double,
                                         hostUsedRamPercent: Double,
                                         puUsedRamBytes: Long,
                                         hostUsedRamBytes: Long,
                                         availableMemory: Long)

case class DashboardInfo(hosts: Int, containers: Int, services: Int, serviceInstances: Int, spaces: Int, spaceEntries: Int)

case class HealthStatus(healthyInstances: Int, unhealthyInstances: Int, unhealthyInstanceIds: List[String])

case class EnvironmentInfo(version: String)
