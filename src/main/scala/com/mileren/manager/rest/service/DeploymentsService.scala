/*
 * Reads services, containers, machines and space entries from the admin object and turns them into
 * the model records the REST servlets return. Methods given a name look it up and throw
 * IdNotFoundException when it is missing, which ServletSupport answers with 404. Shared private
 * helpers derive instance ids, partition numbers and partition states for the views. Heap reports
 * are built from one partition's entries and kept as one JSON file per space, which
 * getReportBySpaceName reads back.
 */
package com.mileren.manager.rest.service

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.text.SimpleDateFormat
import java.util.Date

import com.google.gson.{JsonElement, JsonObject}
import com.mileren.manager.rest.model._
import com.mileren.start.SystemLocations
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization
import org.openspaces.admin.gsc.GridServiceContainer
import org.openspaces.admin.internal.admin.DefaultAdmin
import org.openspaces.admin.pu.{ProcessingUnit, ProcessingUnitInstance, Space, SpaceType}

import scala.collection.JavaConverters._

/**
 * The services deployed on the grid, their instances and spaces, as the web UI reads them. A
 * service with partitions is partitioned: its instance ids are "<service>~<partition>" for the
 * primary and "<service>~<partition>_<backup>" for a backup, and each entry of its space lives in
 * the partition its routing value hashes to. Other services number their instances from 1.
 */
class DeploymentsService(implicit val admin: DefaultAdmin) {

  /**
   * Lets Serialization.write in getHeapSizeReport turn the report case classes into JSON.
   */
  private implicit val formats = DefaultFormats

  private def processingUnits: List[ProcessingUnit] = admin.getProcessingUnits.asScala.toList

  /**
   * Exact name match; a missing service throws IdNotFoundException, answered with 404 by
   * ServletSupport.
   */
  private def processingUnit(name: String): ProcessingUnit =
    processingUnits.find(_.getName == name).getOrElse(throw IdNotFoundException(s"Did not find service [$name]"))

  /**
   * Matches the space name, not the service name, skipping services without a space; the first
   * match wins.
   */
  private def space(name: String): (ProcessingUnit, Space) =
    processingUnits.collectFirst { case pu if pu.getSpace != null && pu.getSpace.getName == name => (pu, pu.getSpace) }
      .getOrElse(throw IdNotFoundException(s"Did not find space [$name]"))

  /**
   * Instance records hold only a container id, so this map is how they reach CPU and heap figures.
   */
  private def containers: Map[String, GridServiceContainer] =
    admin.getGridServiceContainers.asScala.map(container => container.getId -> container).toMap

  private def isPartitioned(pu: ProcessingUnit): Boolean = pu.getPartitions > 0

  /**
   * Ids pair with getInstances by position, which callers use when zipping the two. E.g. partition
   * 2, backup 1 of "orders" gives "orders~2_1"; unpartitioned, the third instance gives
   * "orders~3".
   */
  private def instanceIds(pu: ProcessingUnit): List[String] = pu.getInstances.asScala.toList.zipWithIndex.map {
    case (instance, index) => pu.getName + "~" + (if (isPartitioned(pu)) partitionInstanceId(instance) else (index + 1).toString)
  }

  private def partitionInstanceId(instance: ProcessingUnitInstance): String =
    if (instance.getBackup == 0) instance.getPartition.toString else s"${instance.getPartition}_${instance.getBackup}"

  private def mode(instance: ProcessingUnitInstance): String = if (instance.getBackup == 0) "primary" else "backup"

  /**
   * NOT_AVAILABLE when no instance of the partition runs, UNHEALTHY when one of them is not
   * healthy, DISCONNECTED when fewer than the primary and its backups run, else INTACT.
   */
  private def partitionStatus(pu: ProcessingUnit, partition: Int): PartitionStatus = {
    val instances = pu.getInstances.asScala.filter(_.getPartition == partition)
    // The primary plus its backups: one backup means two planned instances.
    val planned = 1 + pu.getBackups
    // Order matters: a partition with one unhealthy and one missing instance reports UNHEALTHY,
    // not DISCONNECTED.
    if (instances.isEmpty)
      PartitionStatus("NOT_AVAILABLE", s"No instance of partition $partition is running")
    else if (instances.exists(!_.isHealthy))
      PartitionStatus("UNHEALTHY", s"An instance of partition $partition is not healthy")
    else if (instances.size < planned)
      PartitionStatus("DISCONNECTED", s"${instances.size} of $planned instances of partition $partition are running")
    else
      PartitionStatus("INTACT", s"All $planned instances of partition $partition are running")
  }

  private def topology(pu: ProcessingUnit): ProcessingUnitTopology =
    if (isPartitioned(pu)) ProcessingUnitTopology(Some("partitioned"), Some(pu.getPartitions), Some(pu.getBackups), None)
    else ProcessingUnitTopology(None, None, None, Some(pu.getPlannedInstances))

  /**
   * E.g. four partitions in states INTACT, DISCONNECTED, DISCONNECTED, NOT_AVAILABLE give
   * disconnected 2, not available 1, unhealthy 0; INTACT is not counted. Unpartitioned services
   * get None for all three.
   */
  def getAllExtendedDeployments: List[ExtendedProcessingUnit] = processingUnits.map { pu =>
    val statuses = if (isPartitioned(pu)) (1 to pu.getPartitions).map(partitionStatus(pu, _).partitionStatus) else Nil
    def count(status: String): Option[Int] = if (isPartitioned(pu)) Some(statuses.count(_ == status)) else None
    ExtendedProcessingUnit(pu.getName, pu.getType, Option(pu.getLabel), Option(pu.getLabelType), topology(pu), instanceIds(pu),
      count("DISCONNECTED"), count("NOT_AVAILABLE"), count("UNHEALTHY"))
  }

  /**
   * hosts counts machines; spaceEntries sums the entries of every type of every non-null space.
   */
  def getDashboardInfo: DashboardInfo = {
    val spaces = processingUnits.flatMap(pu => Option(pu.getSpace))
    DashboardInfo(admin.getMachines.getMachines.length, containers.size, processingUnits.size,
      processingUnits.map(_.getInstances.size).sum, spaces.size, spaces.flatMap(_.getTypes.asScala).map(_.getEntries.size).sum)
  }

  def getProcessingUnitInstancesHealthStatus: HealthStatus = {
    // Healthy is the total minus the unhealthy, so the two counts together cover every instance.
    val instances = processingUnits.flatMap(pu => instanceIds(pu).zip(pu.getInstances.asScala))
    val unhealthy = instances.collect { case (id, instance) if !instance.isHealthy => id }
    HealthStatus(instances.size - unhealthy.size, unhealthy.size, unhealthy)
  }

  def getProcessingUnitInstancesUtilization(name: String): List[ProcessingUnitInstanceUtilization] = {
    val pu = processingUnit(name)
    val hostAddresses = admin.getMachines.getMachines.map(machine => machine.getHostName -> machine.getHostAddress).toMap
    val containersById = containers
    instanceIds(pu).zip(pu.getInstances.asScala).map { case (id, instance) =>
      val container = containersById.get(instance.getContainer)
      // The host id is the container id before its last '-', e.g. "hostA-2" gives "hostA", and is
      // looked up among host names.
      val hostId = instance.getContainer.substring(0, instance.getContainer.lastIndexOf('-'))
      val status = if (isPartitioned(pu)) Some(partitionStatus(pu, instance.getPartition)) else None
      // Null redo log figures become None; the percentage below needs both figures and a capacity
      // above zero.
      val redoLogSize = Option(instance.getRedoLogSize).map(_.longValue)
      val maxRedoLogCapacity = Option(instance.getMaxRedoLogCapacity).map(_.longValue)
      // Figures are fractions of 1: 512 MB of heap used of 2048 MB gives 0.25, and a redo log of
      // 300 of 1000 gives 0.3. A container that is not listed leaves CPU and heap None; mode and
      // partition status exist only for partitioned services.
      ProcessingUnitInstanceUtilization(id, pu.getName, instance.getContainer, hostId, hostAddresses.get(hostId),
        if (isPartitioned(pu)) Some(mode(instance)) else None,
        container.map(_.getCpu), container.map(c => c.getHeapUsed.toDouble / c.getHeapMax),
        container.map(_.getHeapUsed), container.map(_.getHeapMax),
        redoLogSize, for (size <- redoLogSize; max <- maxRedoLogCapacity if max > 0) yield size.toDouble / max, maxRedoLogCapacity,
        status.map(_.partitionStatus), status.map(_.partitionStatusDescription))
    }
  }

  /**
   * One entry per described host that runs an instance of the service.
   */
  def getProcessingUnitHostUtilization(name: String): List[ProcessingUnitHostUtilization] = {
    val pu = processingUnit(name)
    val containersById = containers
    def host(instance: ProcessingUnitInstance): String = containersById.get(instance.getContainer).map(_.getHost).orNull
    val allInstances = processingUnits.flatMap(_.getInstances.asScala)
    admin.getMachines.getMachines.toList.flatMap { machine =>
      val instances = pu.getInstances.asScala.filter(host(_) == machine.getHostName)
      // Distinct, so a container running several instances of the service counts its CPU and heap
      // once.
      val puContainers = instances.map(_.getContainer).distinct.flatMap(containersById.get)
      if (instances.isEmpty) None
      else {
        val puUsedRamBytes = puContainers.map(_.getHeapUsed).sum
        // puUsedCpu is the mean CPU of those containers. E.g. 2 GB of heap against 16 GB of host
        // memory gives puUsedRamPercent 0.125; 8 GB used gives hostUsedRamPercent 50.0 and
        // availableMemory 8 GB.
        Some(ProcessingUnitHostUtilization(pu.getName, machine.getHostName, machine.getHostAddress, instances.size,
          allInstances.count(host(_) == machine.getHostName), puContainers.map(_.getCpu).sum / puContainers.size, machine.getCpu,
          puUsedRamBytes.toDouble / machine.getMemoryTotal, machine.getMemoryUsed * 100d / machine.getMemoryTotal,
          puUsedRamBytes, machine.getMemoryUsed, machine.getMemoryTotal - machine.getMemoryUsed))
      }
    }
  }

  def getSpacesUtilization: List[SpaceUtilization] = processingUnits.filter(_.getSpace != null).map { pu =>
    val space = pu.getSpace
    val types = space.getTypes.asScala.toList
    val containersById = containers
    // Metadata and statistics are keyed by type name; each index is a map read by its "name" and
    // "type" keys.
    SpaceUtilization(space.getName, pu.getName, space.isPersistent, space.isSecured, topology(pu),
      types.map(t => t.getName -> ObjectTypeMetadata(Option(t.getId), Option(t.getRouting),
        t.getIndexes.asScala.toList.map(index => IndexAndTypes(index.get("name"), index.get("type"))))).toMap,
      types.map { t =>
        // Counted with the same routing rule the heap report uses; an unpartitioned space puts all
        // entries in partition 1.
        val counts = partitions(pu).map(p => DataTypeCountPerPartition(p, t.getEntries.asScala.count(partitionOf(pu, t, _) == p)))
        t.getName -> ExtendedSpaceTypeStatistics(t.getEntries.size, t.getNotifyTemplates, counts)
      }.toMap,
      pu.getInstances.asScala.map(_.getContainer).distinct.flatMap(containersById.get).map(_.getHeapMax).sum)
  }

  def getSpaceInstances(name: String): List[SpaceInstance] = {
    // Ids start with the space name, not the service name.
    val (pu, space) = this.space(name)
    pu.getInstances.asScala.toList.map(instance => SpaceInstance(space.getName + "~" + partitionInstanceId(instance), instance.getContainer, mode(instance)))
  }

  def getSpaceTypeProperties(name: String, typeName: String): List[ObjectTypeProperties] =
    spaceType(space(name)._2, typeName).getProperties.asScala.toList.map { case (property, javaType) => ObjectTypeProperties(property, javaType) }

  private def spaceType(space: Space, typeName: String): SpaceType = space.getTypes.asScala.find(_.getName == typeName)
    .getOrElse(throw IdNotFoundException(s"Did not find type [$typeName] in space [${space.getName}]"))

  /**
   * Partition numbers start at 1; 0 partitions gives List(1), and 3 gives List(1, 2, 3).
   */
  private def partitions(pu: ProcessingUnit): List[Int] = (1 to math.max(pu.getPartitions, 1)).toList

  /**
   * Primitives lose their JSON quotes, objects and arrays keep their JSON text, and null or JSON
   * null gives null.
   */
  private def text(value: JsonElement): String =
    if (value == null || value.isJsonNull) null else if (value.isJsonPrimitive) value.getAsString else value.toString

  private def partitionOf(pu: ProcessingUnit, spaceType: SpaceType, entry: JsonObject): Int = {
    val routing = Option(text(entry.get(spaceType.getRouting))).getOrElse(text(entry.get(spaceType.getId)))
    // No value goes to partition 1; floorMod keeps negative hash codes in range. E.g. routing "a"
    // hashes to 97; with 4 partitions 97 mod 4 is 1, so it lands in partition 2.
    if (routing == null) 1 else Math.floorMod(routing.hashCode, math.max(pu.getPartitions, 1)) + 1
  }

  /**
   * Estimated heap size of a value: 2 bytes a character of its text, 8 for a number, 1 for a
   * boolean.
   */
  private def sizeOf(value: JsonElement): Long =
    // E.g. "abc" gives 6, 3.5 gives 8, and true gives 1. Callers drop JSON nulls first, since text
    // returns null for them.
    if (value.isJsonPrimitive && value.getAsJsonPrimitive.isNumber) 8
    else if (value.isJsonPrimitive && value.getAsJsonPrimitive.isBoolean) 1
    else 2L * text(value).length

  private def heapReportFile(spaceName: String): Path =
    // One file per space, so a report of any partition replaces the space's previous one.
    SystemLocations.singleton().config("ui").resolve("heapReports").resolve(spaceName + ".json")

  /**
   * Builds the heap report of one partition of a space from its entries, stores it as the
   * space's latest report and returns it.
   */
  def getHeapSizeReport(id: String, partitionId: String): String = {
    val (pu, space) = this.space(id)
    // Matched as text against the partition numbers; an unpartitioned space accepts only "1".
    val partition = partitions(pu).find(_.toString == partitionId)
      .getOrElse(throw IdNotFoundException(s"Did not find partition [$partitionId] of space [$id]"))
    val start = System.currentTimeMillis
    val types = space.getTypes.asScala.toList.map { spaceType =>
      val entries = spaceType.getEntries.asScala.toList.filter(partitionOf(pu, spaceType, _) == partition)
      val propertyNames = spaceType.getProperties.keySet.asScala.toList
      val properties = propertyNames.map { property =>
        // Missing and JSON-null values count as nulls; repeatedRefs counts values equal to an
        // earlier one. E.g. "x", "x", "y" among four entries give size 6, repeatedRefs 1 and nulls
        // 1.
        val values = entries.map(_.get(property)).filter(value => value != null && !value.isJsonNull)
        SpacePropertyReport(values.map(sizeOf).sum, property, values.size - values.distinct.size, entries.size - values.size)
      }
      // Two bytes per character of "<type>:<id>": type Order with id 42 gives "Order:42", which is
      // 16 bytes.
      val uidSizeCounter = entries.map(entry => 2L * (spaceType.getName + ":" + text(entry.get(spaceType.getId))).length).sum
      val indexes = spaceType.getIndexes.asScala.toList.map { index =>
        // Sums the sizes of the values of the property named like the index.
        SpaceIndexReport(index.get("name"), entries.flatMap(entry => Option(entry.get(index.get("name")))).filterNot(_.isJsonNull).map(sizeOf).sum)
      }
      // totalSize is the property sizes plus the uid estimate; index sizes are not added.
      SpaceTypeReport(entries.size, propertyNames.size, properties.map(_.size).sum + uidSizeCounter, uidSizeCounter,
        spaceType.getName, properties, indexes)
    }
    val report = HeapReport((System.currentTimeMillis - start) + " ms", new SimpleDateFormat("yyyy-MM-dd").format(new Date(start)),
      new SimpleDateFormat("HH:mm:ss").format(new Date(start)), start, SpaceReport(id, id + "~" + partition, types.size, types))
    val json = Serialization.write(report)
    val file = heapReportFile(id)
    // Creates the folder on first use; Files.write then replaces any earlier report.
    Files.createDirectories(file.getParent)
    Files.write(file, json.getBytes(StandardCharsets.UTF_8))
    json
  }

  def getReportBySpaceName(id: String): String = {
    // Returns the space's latest stored report, or throws IdNotFoundException when none was made.
    val file = heapReportFile(space(id)._2.getName)
    if (!Files.exists(file)) throw IdNotFoundException(s"No heap report was made for space [$id]")
    new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
  }
}
