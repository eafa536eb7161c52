/*
 * Checks the JSON that the shared webapp's grid endpoints build from the grid description file:
 * services and partition states, dashboard counts, health, build info, space utilization, space
 * instances, type properties, utilization per instance and per host, and heap reports. Expected
 * JSON is parsed before comparing, so whitespace does not matter. Tests that rewrite the
 * description with writeGrid get the default back after each test.
 */
package com.mileren.manager.rest.api

import java.nio.file.Files

import com.mileren.manager.rest.TestWebapp
import com.mileren.manager.rest.TestWebapp.{defaultGrid, get, writeGrid}
import org.json4s.jackson.JsonMethods.parse
import org.json4s.{DefaultFormats, JValue}
import org.junit.Assert._
import org.junit.{After, Test}

class GridRestTest {
  private implicit val formats = DefaultFormats

  @After def restoreGrid(): Unit = writeGrid(defaultGrid)

  /**
   * Fails on any status other than 200, showing the path and body.
   */
  private def json(path: String): JValue = {
    val response = get(path)
    assertEquals(path + ": " + response.body, 200, response.status)
    response.json
  }

  @Test def servicesListsEveryServiceWithTopologyInstancesAndPartitionCounts(): Unit = {
    // Primary ids are name~partition, backup ids name~partition_backup, stateless ids count from
    // 1; web's topology shows the 2 planned instances though one runs.
    assertEquals(parse(
      """[{"name": "orders", "processingUnitType": "stateful",
        |  "topology": {"schema": "partitioned", "partitions": 2, "backupsPerPartition": 1},
        |  "instances": ["orders~1", "orders~1_1", "orders~2", "orders~2_1"],
        |  "disconnectedPartitionsCount": 0, "notAvailablePartitionsCount": 0, "unhealthyPartitionsCount": 0},
        | {"name": "web", "processingUnitType": "stateless", "topology": {"instances": 2}, "instances": ["web~1"]}]""".stripMargin),
      json("/restui/services"))
  }

  @Test def partitionStatesFollowTheRunningInstances(): Unit = {
    // Traced: partition 1's backup turns unhealthy, so 1 unhealthy partition; partition 2's backup
    // moves to partition 3 and partitions become 4, so partitions 2 and 3 each run one instance
    // and count as disconnected (2), and partition 4 runs none and counts as not available (1).
    writeGrid(defaultGrid
      .replace("""{"partition": 1, "backup": 1, "container": "host1-102",""", """{"partition": 1, "backup": 1, "healthy": false, "container": "host1-102",""")
      .replace("""{"partition": 2, "backup": 1, "container": "host1-104", "redoLogSize": 0, "maxRedoLogCapacity": 100}""", """{"partition": 3, "container": "host1-104"}""")
      .replace(""""partitions": 2,""", """"partitions": 4,"""))
    val orders = json("/restui/services")(0)
    assertEquals(1, (orders \ "unhealthyPartitionsCount").extract[Int])
    assertEquals(2, (orders \ "disconnectedPartitionsCount").extract[Int])
    assertEquals(1, (orders \ "notAvailablePartitionsCount").extract[Int])

    val statuses = json("/restui/pus/orders/instances/utilization").children
      .map(instance => (instance \ "id").extract[String] -> (instance \ "partitionStatus").extract[String]).toMap
    // Partition 4 has no running instance, so it has no entry here.
    assertEquals(Map("orders~1" -> "UNHEALTHY", "orders~1_1" -> "UNHEALTHY", "orders~2" -> "DISCONNECTED", "orders~3" -> "DISCONNECTED"), statuses)
  }

  @Test def dashboardCountsTheGrid(): Unit = {
    // 4 orders instances plus 1 web make 5 service instances; the one space holds 4 entries.
    assertEquals(parse("""{"hosts": 1, "containers": 5, "services": 2, "serviceInstances": 5, "spaces": 1, "spaceEntries": 4}"""),
      json("/restui/dashboard"))
  }

  @Test def healthStatusNamesUnhealthyInstances(): Unit = {
    // Marking host1-105 unhealthy makes web~1 the only unhealthy instance, leaving 4 healthy.
    writeGrid(defaultGrid.replace(""""container": "host1-105"""", """"container": "host1-105", "healthy": false"""))
    assertEquals(parse("""{"healthyInstances": 4, "unhealthyInstances": 1, "unhealthyInstanceIds": ["web~1"]}"""),
      json("/restui/healthstatus"))
  }

  @Test def infoTellsTheBuildVersion(): Unit = {
    // Read from version.properties on the class path.
    assertEquals("1.0.0", (json("/restui/info") \ "version").extract[String])
  }

  @Test def spacesUtilizationCountsEntriesPerPartition(): Unit = {
    // Partition 1 holds alice's two orders, partition 2 bob's and carol's; spaceMaxHeapInBytes 400
    // is the heapMax of containers 101 to 104, 4 × 100.
    assertEquals(parse(
      """[{"name": "orders-space", "serviceName": "orders", "persistent": false, "secured": false,
        |  "topology": {"schema": "partitioned", "partitions": 2, "backupsPerPartition": 1},
        |  "objectTypesMetadata": {"Order": {"id": "id", "routing": "customer", "indexes": [{"name": "customer", "type": "EQUAL"}]}},
        |  "objectTypes": {"Order": {"entries": 4, "notifyTemplates": 2,
        |    "dataTypeCountsPerPartitions": [{"partitionId": 1, "objectsCount": 2}, {"partitionId": 2, "objectsCount": 2}]}},
        |  "spaceMaxHeapInBytes": 400}]""".stripMargin),
      json("/restui/spaces/utilization"))
  }

  @Test def spaceInstancesTellPrimariesAndBackups(): Unit = {
    assertEquals(parse(
      """[{"id": "orders-space~1", "containerId": "host1-101", "mode": "primary"},
        | {"id": "orders-space~1_1", "containerId": "host1-102", "mode": "backup"},
        | {"id": "orders-space~2", "containerId": "host1-103", "mode": "primary"},
        | {"id": "orders-space~2_1", "containerId": "host1-104", "mode": "backup"}]""".stripMargin),
      json("/restui/spaces/orders-space/instances"))
    // An unknown space answers 404.
    assertEquals(404, get("/restui/spaces/nothing/instances").status)
  }

  @Test def typePropertiesOfASpaceType(): Unit = {
    assertEquals(parse(
      """[{"name": "id", "objectType": "java.lang.String"}, {"name": "customer", "objectType": "java.lang.String"},
        | {"name": "amount", "objectType": "java.lang.Double"}]""".stripMargin),
      json("/restui/spaces/orders-space/statistics/dataTypeProperties/Order"))
    assertEquals(404, get("/restui/spaces/orders-space/statistics/dataTypeProperties/Nothing").status)
  }

  @Test def instancesUtilizationOfPartitionedAndStatelessServices(): Unit = {
    // orders~1 on host1-101: heap 50 of 100 gives 0.5, redo log 30 of 100 gives 0.3, and both
    // instances of partition 1 run, so INTACT.
    assertEquals(parse(
      """{"id": "orders~1", "processingUnitName": "orders", "containerId": "host1-101", "hostId": "host1",
        | "hostAddress": "127.0.0.1", "mode": "primary", "cpuUsedPerc": 0.2, "memoryHeapUsedPerc": 0.5,
        | "memoryHeapUsedInBytes": 50, "memoryHeapMaxInBytes": 100, "redoLogSize": 30, "redoLogSizePercent": 0.3,
        | "maxRedoLogCapacity": 100, "partitionStatus": "INTACT",
        | "partitionStatusDescription": "All 2 instances of partition 1 are running"}""".stripMargin),
      json("/restui/pus/orders/instances/utilization")(0))
    // A stateless instance has no mode, redo log or partition fields; heap 30 of 200 gives 0.15.
    assertEquals(parse(
      """[{"id": "web~1", "processingUnitName": "web", "containerId": "host1-105", "hostId": "host1",
        | "hostAddress": "127.0.0.1", "cpuUsedPerc": 0.3, "memoryHeapUsedPerc": 0.15,
        | "memoryHeapUsedInBytes": 30, "memoryHeapMaxInBytes": 200}]""".stripMargin),
      json("/restui/pus/web/instances/utilization"))
    assertEquals(404, get("/restui/pus/nothing/instances/utilization").status)
  }

  @Test def hostUtilizationOfAService(): Unit = {
    // orders runs 4 of the host's 5 instances; puUsedRamBytes 170 = 50+20+90+10 heap used, 0.17 =
    // 170/1000 of machine memory, hostUsedRamPercent 25.0 = 250/1000 as a percent, availableMemory
    // 750 = 1000−250.
    assertEquals(parse(
      """[{"puName": "orders", "hostName": "host1", "hostAddress": "127.0.0.1", "puInstancesCount": 4,
        | "allPusInstancesCount": 5, "puUsedCpu": 0.4, "hostUsedCpu": 0.4, "puUsedRamPercent": 0.17,
        | "hostUsedRamPercent": 25.0, "puUsedRamBytes": 170, "hostUsedRamBytes": 250, "availableMemory": 750}]""".stripMargin),
      json("/restui/pus/orders/hostUtilization"))
  }

  @Test def heapReportOfAPartitionIsStoredAndReadBack(): Unit = {
    val report = json("/restui/heapReport/orders-space/partition/1")
    // Partition 1's primary holds o1 and o3: 2 entries, customer alice repeated once, o3's amount
    // null; totalSize 68 = 8+20+8 of properties plus 32 of uids.
    assertEquals(parse(
      """{"spaceName": "orders-space", "instanceId": "orders-space~1", "dataTypeCount": 1,
        | "types": [{"numOfEntries": 2, "propertiesCount": 3, "totalSize": 68, "uidSizeCounter": 32, "typeName": "Order",
        |   "properties": [{"size": 8, "propertyName": "id", "repeatedRefs": 0, "nulls": 0},
        |                  {"size": 20, "propertyName": "customer", "repeatedRefs": 1, "nulls": 0},
        |                  {"size": 8, "propertyName": "amount", "repeatedRefs": 0, "nulls": 1}],
        |   "indexes": [{"name": "customer", "size": 20}]}]}""".stripMargin),
      report \ "space")
    // The report is stored under config/ui/heapReports named after the space, and getReport
    // returns it unchanged.
    assertTrue(Files.exists(TestWebapp.home.resolve("config/ui/heapReports/orders-space.json")))
    assertEquals(report, json("/restui/heapReport/orders-space/getReport"))
    // A partition past the space's two and an unknown space both answer 404.
    assertEquals(404, get("/restui/heapReport/orders-space/partition/3").status)
    assertEquals(404, get("/restui/heapReport/nothing/getReport").status)
  }
}
