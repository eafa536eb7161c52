package com.mileren.manager.rest

import java.net.{HttpURLConnection, ServerSocket, URL}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.attribute.FileTime
import java.nio.file.{Files, Path}
import java.sql.{Connection, DriverManager}
import java.util.Base64

import com.mileren.metrics.hsqldb.{HsqlDbReporter, PredefinedSystemMetrics}
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.webapp.WebAppContext
import org.json4s.JValue
import org.json4s.jackson.JsonMethods

/**
 * The webapp as a servlet host loads it (src/main/webapp, web.xml, ScalatraBootstrap), started once
 * for all tests of this JVM, on a grid described in a file of its home folder. It runs as the
 * only manager with the HSQLDB metrics reporter configured, so it also starts the metrics DB.
 */
object TestWebapp {
  def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  val home: Path = Files.createTempDirectory("ops-manager-home")
  val gridFile: Path = home.resolve("grid.json")
  val port: Int = freePort()
  val dbPort: Int = freePort()

  /**
   * One host; "orders" is stateful, 2 partitions with a backup each, its space "orders-space"
   * holds 4 Order entries (alice's in partition 1, bob's and carol's in partition 2); "web" is
   * stateless with 1 of 2 planned instances.
   */
  val defaultGrid: String =
    """{"machines": [{"hostName": "host1", "hostAddress": "127.0.0.1", "cpu": 0.4, "memoryTotal": 1000, "memoryUsed": 250,
      |   "managers": [{"pid": 11}]}],
      | "containers": [
      |   {"host": "host1", "pid": 101, "cpu": 0.2, "heapUsed": 50, "heapMax": 100},
      |   {"host": "host1", "pid": 102, "cpu": 0.4, "heapUsed": 20, "heapMax": 100},
      |   {"host": "host1", "pid": 103, "cpu": 0.9, "heapUsed": 90, "heapMax": 100},
      |   {"host": "host1", "pid": 104, "cpu": 0.1, "heapUsed": 10, "heapMax": 100},
      |   {"host": "host1", "pid": 105, "cpu": 0.3, "heapUsed": 30, "heapMax": 200}],
      | "processingUnits": [
      |   {"name": "orders", "type": "stateful", "partitions": 2, "backups": 1,
      |    "instances": [
      |      {"partition": 1, "backup": 0, "container": "host1-101", "redoLogSize": 30, "maxRedoLogCapacity": 100},
      |      {"partition": 1, "backup": 1, "container": "host1-102", "redoLogSize": 0, "maxRedoLogCapacity": 100},
      |      {"partition": 2, "backup": 0, "container": "host1-103", "redoLogSize": 90, "maxRedoLogCapacity": 100},
      |      {"partition": 2, "backup": 1, "container": "host1-104", "redoLogSize": 0, "maxRedoLogCapacity": 100}],
      |    "space": {"name": "orders-space",
      |      "types": [{"name": "Order", "id": "id", "routing": "customer", "notifyTemplates": 2,
      |        "indexes": [{"name": "customer", "type": "EQUAL"}],
      |        "properties": {"id": "java.lang.String", "customer": "java.lang.String", "amount": "java.lang.Double"},
      |        "entries": [{"id": "o1", "customer": "alice", "amount": 10.5}, {"id": "o2", "customer": "bob", "amount": 3},
      |                    {"id": "o3", "customer": "alice", "amount": null}, {"id": "o4", "customer": "carol", "amount": 7}]}]}},
      |   {"name": "web", "type": "stateless", "plannedInstances": 2, "instances": [{"container": "host1-105"}]}]}""".stripMargin

  /**
   * Replaces the grid description; its modification time moves on, so the grid stand-in reads it
   * again even within the same millisecond.
   */
  def writeGrid(json: String): Unit = {
    val modified = if (Files.exists(gridFile)) Files.getLastModifiedTime(gridFile).toMillis else 0L
    Files.write(gridFile, json.getBytes(UTF_8))
    Files.setLastModifiedTime(gridFile, FileTime.fromMillis(math.max(modified + 1000, System.currentTimeMillis)))
  }

  private val server: Server = {
    System.setProperty("com.gs.home", home.toString)
    System.setProperty("com.gs.manager.servers", "localhost")
    System.setProperty("com.gs.manager.rest.port", port.toString)
    System.setProperty("com.gs.grid.description", gridFile.toString)
    System.setProperty("com.gs.metrics.reporters", classOf[HsqlDbReporter].getName)
    System.setProperty("com.gs.ui.metrics.db.port", dbPort.toString)
    System.setProperty("com.gs.ui.metrics.db.retention.delay-duration", "PT1S")
    Files.createDirectories(home.resolve("work"))
    Files.createDirectories(home.resolve("config/ui"))
    writeGrid(defaultGrid)
    val server = new Server(port)
    val context = new WebAppContext()
    context.setContextPath("/")
    context.setResourceBase("src/main/webapp")
    context.setParentLoaderPriority(true)
    server.setHandler(context)
    server.start()
    createMetricTables()
    server
  }

  def metricsDb(): Connection = DriverManager.getConnection(s"jdbc:hsqldb:hsql://localhost:$dbPort/metricsdb", "sa", "")

  /**
   * The metric tables as the grid's metrics reporter makes them when it starts. Tests only add
   * rows: a table made later would invalidate the statements that the program keeps prepared.
   */
  private def createMetricTables(): Unit = {
    val connection = metricsDb()
    try {
      for (metric <- PredefinedSystemMetrics.values) {
        connection.createStatement().execute(s"CREATE TABLE ${metric.getTableName} (TIME TIMESTAMP, VALUE DOUBLE, " +
          "HOST VARCHAR(100), PID VARCHAR(20), PU_NAME VARCHAR(100), PU_INSTANCE_ID VARCHAR(20), SPACE_NAME VARCHAR(100), " +
          "SPACE_INSTANCE_ID VARCHAR(20), SPACE_ACTIVE BOOLEAN, DATA_TYPE_NAME VARCHAR(100))")
      }
    } finally connection.close()
  }

  def url(path: String): String = s"http://localhost:$port$path"

  case class Response(status: Int, bytes: Array[Byte], headers: Map[String, String]) {
    def body: String = new String(bytes, UTF_8)

    def json: JValue = JsonMethods.parse(body)
  }

  def get(path: String, credentials: Option[(String, String)] = None): Response = {
    server.isStarted
    request(url(path), credentials)
  }

  def request(url: String, credentials: Option[(String, String)]): Response = {
    val connection = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    credentials.foreach { case (user, password) =>
      connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder.encodeToString(s"$user:$password".getBytes(UTF_8)))
    }
    val status = connection.getResponseCode
    val stream = if (status < 400) connection.getInputStream else connection.getErrorStream
    val bytes = if (stream == null) Array.emptyByteArray else try stream.readAllBytes() finally stream.close()
    val headers = (1 to 50).flatMap(i => Option(connection.getHeaderFieldKey(i)).map(_ -> connection.getHeaderField(i))).toMap
    Response(status, bytes, headers)
  }
}
