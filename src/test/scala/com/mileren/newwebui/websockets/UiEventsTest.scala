/*
 * Tests the ui-events WebSocket end to end. A client connecting to the test webapp receives a
 * snapshot of services, spaces, instances and metric histories, then change events when the grid
 * description is rewritten. Metrics are written straight into the metrics database, so each
 * expected average and sum can be traced back to writeMetrics. Received JSON messages go into a
 * shared queue that awaitEvent drains. A second test drives a WebSocketSessionHandler directly,
 * with the REST client pointed at a closed port, and checks that histories are still sent.
 */
package com.mileren.newwebui.websockets

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.net.URI
import java.net.http.{HttpClient, WebSocket}
import java.sql.Timestamp
import java.util.concurrent.{CompletionStage, LinkedBlockingQueue, TimeUnit}

import com.mileren.manager.rest.TestWebapp
import com.mileren.manager.rest.api.GSAtmosphereClient
import com.mileren.metrics.hsqldb.PredefinedSystemMetrics
import com.mileren.newwebui.utils.RestUtils
import com.mileren.newwebui.websockets.handlers.{RestApiProvider, WebSocketSessionHandler}
import com.mileren.rest.client.java.invoker.Configuration
import org.atmosphere.cpr.AtmosphereResource
import org.json4s.jackson.JsonMethods.parse
import org.json4s.{DefaultFormats, JValue}
import org.junit.Assert._
import org.junit.{After, Test}
import org.springframework.jdbc.datasource.SingleConnectionDataSource

import scala.collection.JavaConverters._

class UiEventsTest {
  private implicit val formats = DefaultFormats

  /**
   * Filled by the WebSocket listener and drained by awaitEvent; each element is one complete JSON
   * message.
   */
  private val events = new LinkedBlockingQueue[JValue]()

  @After def restoreGrid(): Unit = TestWebapp.writeGrid(TestWebapp.defaultGrid)

  private def connect(): WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
    .buildAsync(URI.create(s"ws://localhost:${TestWebapp.port}/ui-events"), new WebSocket.Listener {
      // A message can arrive in several fragments; they are gathered here until last is true and
      // then parsed as one JSON value.
      private val text = new StringBuilder

      override def onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage[_] = {
        text.append(data)
        if (last) {
          events.add(parse(text.toString))
          text.clear()
        }
        // The Java WebSocket client delivers only as many messages as requested, so each message
        // asks for the next; returning null lets the data be released at once.
        webSocket.request(1)
        null
      }
    }).get(10, TimeUnit.SECONDS)

  /**
   * Events received until one matches or the time runs out; fails when none matches.
   */
  private def awaitEvent(seconds: Int)(matches: JValue => Boolean): List[JValue] = {
    val deadline = System.currentTimeMillis + seconds * 1000L
    var received = List.empty[JValue]
    while (!received.headOption.exists(matches)) {
      // Waits at least 1 ms even after the deadline, so the last poll never gets a zero or
      // negative time; a null from poll fails with the ids received so far.
      val event = events.poll(math.max(deadline - System.currentTimeMillis, 1), TimeUnit.MILLISECONDS)
      assertNotNull("no matching event in " + received.reverse.map(_ \ "id").mkString(" "), event)
      received = event :: received
    }
    // received is built newest first, so it is reversed, which puts the matching event last.
    received.reverse
  }

  private def id(event: JValue): String = (event \ "id").extract[String]

  /**
   * Writes metric rows as the grid's reporter does: a row per instance and sample.
   */
  private def writeMetrics(): Long = {
    val connection = TestWebapp.metricsDb()
    try {
      // A statement is prepared for each row, binding the time, value, pid, instance and the
      // instance id orders-space~instance; the other columns are fixed to host1, orders and
      // orders-space.
      val insert = (metric: PredefinedSystemMetrics, time: Long, pid: String, instance: String, value: Double) => {
        val statement = connection.prepareStatement(s"INSERT INTO ${metric.getTableName} VALUES (?, ?, 'host1', ?, 'orders', ?, 'orders-space', ?, true, NULL)")
        statement.setTimestamp(1, new Timestamp(time))
        statement.setDouble(2, value)
        statement.setString(3, pid)
        statement.setString(4, instance)
        statement.setString(5, "orders-space~" + instance)
        statement.executeUpdate()
      }
      // Rounds now down to a multiple of 5000 ms and steps back a minute: with now = 123456789,
      // first = 123455000 - 60000 = 123395000.
      val first = System.currentTimeMillis / 5000 * 5000 - 60000
      // Three samples 5 s apart for two instances; CPU, heap and off-heap values differ between
      // the instances, while writes are 4 and reads are 10 for both.
      for (time <- Seq(first, first + 5000, first + 10000); (pid, instance, cpu, heapPercent, heapBytes) <- Seq(("101", "1", 0.2, 0.5, 50), ("103", "2", 0.6, 0.9, 90))) {
        insert(PredefinedSystemMetrics.PROCESS_CPU_USED_PERCENT, time, pid, instance, cpu)
        insert(PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_PERCENT, time, pid, instance, heapPercent)
        insert(PredefinedSystemMetrics.JVM_MEMORY_HEAP_USED_BYTES, time, pid, instance, heapBytes)
        insert(PredefinedSystemMetrics.SPACE_TP_WRITE, time, pid, instance, 4)
        insert(PredefinedSystemMetrics.SPACE_TP_READ, time, pid, instance, 10)
        insert(PredefinedSystemMetrics.SPACE_BLOBSTORE_OFF_HEAP_USED_PERCENT, time, pid, instance, heapPercent)
        insert(PredefinedSystemMetrics.SPACE_BLOBSTORE_OFF_HEAP_USED_BYTES_TOTAL, time, pid, instance, heapBytes)
      }
      first
    } finally connection.close()
  }

  @Test def clientGetsTheSnapshotThenPollerChanges(): Unit = {
    // Adds a label to the stateful service in the grid, which is expected back below as the orders
    // service's serviceLabel.
    TestWebapp.writeGrid(TestWebapp.defaultGrid.replace(""""type": "stateful",""", """"type": "stateful", "label": "memoryxtend", "labelType": "offheap","""))
    val first = writeMetrics()
    // Asks for a heap report of partition 1 before connecting; the snapshot's space is expected to
    // carry it as latestHeapReport.
    assertEquals(200, TestWebapp.get("/restui/heapReport/orders-space/partition/1").status)
    val webSocket = connect()

    // The snapshot is every event up to services-stats-history, grouped by id for lookup.
    val snapshot = awaitEvent(30)(id(_) == "services-stats-history")
    val byId = snapshot.groupBy(id)
    for (expected <- Seq("version", "server-timestamp", "service-added", "space-added", "service-instances-added",
      "space-operations-throughput-history", "service-space-operations-throughput-history", "service-stats-history",
      "service-mx-stats-history", "service-hosts-utilization", "services-stats-history")) {
      assertTrue(expected + " missing from " + byId.keys, byId.contains(expected))
    }
    assertEquals("1.0.0", (byId("version").head \ "payload" \ "version").extract[String])

    val services = byId("service-added").map(_ \ "payload").map(s => (s \ "name").extract[String] -> s).toMap
    assertEquals(Set("orders", "web"), services.keySet)
    assertEquals("memoryxtend", (services("orders") \ "serviceLabel").extract[String])
    assertEquals(4, (services("orders") \ "plannedNumberOfInstances").extract[Int])
    assertEquals(-1, (services("web") \ "unhealthyPartitionsCount").extract[Int])

    val space = byId("space-added").head \ "payload"
    assertEquals(2, (space \ "numOfPartitions").extract[Int])
    assertEquals(List(2, 2), (space \ "objectTypes" \ "Order" \ "dataTypeCounts" \ "objectsCount").extract[List[Int]])
    assertEquals("orders-space~1", (space \ "latestHeapReport" \ "space" \ "instanceId").extract[String])

    // The instance of container host1-103 runs at 90% CPU, over the default 80% threshold.
    val instances = byId("service-instances-added").map(_ \ "payload").find(p => (p \ "name").extract[String] == "orders").get \ "values"
    // extractOpt treats an instance without cpuAlert as not alerting, so only orders~2 may be
    // flagged.
    assertEquals(List("orders~2"), instances.children.filter(i => (i \ "cpuAlert").extractOpt[Boolean].contains(true)).map(i => (i \ "id").extract[String]))

    val serviceStats = (byId("service-stats-history").head \ "payload" \ "values").children
      .map(v => (v \ "timestamp").extract[Long] -> v).toMap
    assertEquals(Set(first, first + 5000, first + 10000), serviceStats.keySet)
    // The two instances at one sample give CPU (0.2 + 0.6) / 2 = 0.4, RAM (0.5 + 0.9) / 2 = 0.7
    // and bytes 50 + 90 = 140.
    assertEquals(0.4, (serviceStats(first) \ "cpuUsagePercent").extract[Double], 1e-9)
    assertEquals(0.7, (serviceStats(first) \ "ramUsagePercent").extract[Double], 1e-9)
    assertEquals(140L, (serviceStats(first) \ "ramUsageBytes").extract[Long])

    // The newest, possibly incomplete bucket of the all-services histories is left out.
    val servicesStats = (byId("services-stats-history").head \ "payload" \ "values").children
    assertEquals(Set(first, first + 5000), servicesStats.map(v => (v \ "timestamp").extract[Long]).toSet)
    assertEquals(0.7, (servicesStats.head \ "ramUsagePercent").extract[Double], 1e-9)
    val throughput = (byId("space-operations-throughput-history").head \ "payload" \ "values").children
    assertEquals(Set(first, first + 5000), throughput.map(v => (v \ "timestamp").extract[Long]).toSet)
    // The rates are summed over both instances: writes 4 + 4 = 8, reads 10 + 10 = 20.
    assertEquals(8.0, (throughput.head \ "writePerSecond").extract[Double], 1e-9)
    assertEquals(20.0, (throughput.head \ "readPerSecond").extract[Double], 1e-9)

    // Cuts the web service's entry, from its comma to the closing brackets, out of the grid; (?s)
    // lets the match span lines.
    TestWebapp.writeGrid(TestWebapp.defaultGrid.replaceAll("""(?s),\s*\{"name": "web".*\}\]\}$""", "]}"))
    // last is the matching event, because awaitEvent returns events in arrival order.
    val removed = awaitEvent(15)(id(_) == "service-removed").last
    assertEquals("web", (removed \ "payload" \ "name").extract[String])
    webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS)
  }

  @Test def clientGetsTheHistoriesWhenTheServicesCallFails(): Unit = {
    val deadPort = TestWebapp.freePort()
    // A handler of its own, whose first client finds the REST routes down. Its connection is
    // never really closed: statements that it prepares first stay in use by the others.
    val handler = new WebSocketSessionHandler(new SingleConnectionDataSource(TestWebapp.metricsDb(), true))
    val sent = new LinkedBlockingQueue[String]()
    val session = new GSAtmosphereClient(handler) {
      override def sendMe(msg: String): Unit = sent.add(msg)
    }
    // Atmosphere sets the client's resource, which gives its uuid; Scala code outside Atmosphere cannot.
    val resource = Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[AtmosphereResource]), new InvocationHandler {
      override def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef =
        if (method.getName == "uuid") "services-call-fails" else null
    })
    // resource_$eq is the JVM name of the setter for a Scala var named resource.
    session.getClass.getMethod("resource_$eq", classOf[AtmosphereResource]).invoke(session, resource)
    // The REST client takes its base path when first used; it then points at a closed port.
    RestApiProvider.getVersionFromRest
    Configuration.getDefaultApiClient.setBasePath(s"http://localhost:$deadPort/restui")
    try handler.afterConnectionEstablished(session)
    finally {
      // The base path is set back to the live webapp and the handler is torn down even if the
      // connection call throws, so later tests are not affected.
      Configuration.getDefaultApiClient.setBasePath(RestUtils.getCurrRestBasePath)
      handler.afterConnectionClosed(session, null)
      handler.destroy()
    }
    val ids = sent.asScala.map(parse(_)).map(id).toList
    // Among the sent messages, only the throughput history is checked.
    assertTrue(ids.toString, ids.contains("space-operations-throughput-history"))
  }
}
