/*
 * Tests the HSQL metrics database in three ways. The test webapp's retention must purge old rows.
 * HsqlServerBean must start a server on a given port and stop it when closed. DbConfig must create
 * no server bean on a manager that is not first in com.gs.manager.servers.
 */
package com.mileren.newwebui.db

import java.net.ServerSocket
import java.nio.file.Files
import java.sql.{Connection, DriverManager, SQLException, Timestamp}
import java.util.Properties

import com.mileren.manager.rest.TestWebapp
import org.junit.Assert._
import org.junit.Test
import org.springframework.jdbc.datasource.DriverManagerDataSource

class MetricsDbTest {

  private def connect(port: Int): Connection = DriverManager.getConnection(s"jdbc:hsqldb:hsql://localhost:$port/metricsdb", "sa", "")

  /**
   * Reads the first column of the first row, so sql must return at least one row.
   */
  private def count(connection: Connection, sql: String): Int = {
    val resultSet = connection.createStatement().executeQuery(sql)
    resultSet.next()
    resultSet.getInt(1)
  }

  @Test def retentionDeletesOldRowsOfTheProgramsMetricsDb(): Unit = {
    val connection = TestWebapp.metricsDb()
    try {
      val insert = connection.prepareStatement("INSERT INTO SPACE_TP_TAKE (TIME, VALUE, HOST) VALUES (?, ?, 'retention')")
      // One row is 20 minutes old, past retention, and one fresh row must survive.
      for ((age, value) <- Seq((20 * 60000L, 1.0), (0L, 2.0))) {
        insert.setTimestamp(1, new Timestamp(System.currentTimeMillis - age))
        insert.setDouble(2, value)
        insert.executeUpdate()
      }
      // The test webapp deletes rows older than the default 10 minutes every second.
      val deadline = System.currentTimeMillis + 10000
      // Polls every 200 ms for up to 10 seconds before asserting, because the deletion runs in the
      // background.
      while (count(connection, "SELECT COUNT(*) FROM SPACE_TP_TAKE WHERE HOST = 'retention' AND VALUE = 1") > 0 && System.currentTimeMillis < deadline)
        Thread.sleep(200)
      assertEquals(0, count(connection, "SELECT COUNT(*) FROM SPACE_TP_TAKE WHERE HOST = 'retention' AND VALUE = 1"))
      assertEquals(1, count(connection, "SELECT COUNT(*) FROM SPACE_TP_TAKE WHERE HOST = 'retention' AND VALUE = 2"))
    } finally connection.close()
  }

  @Test def serverStartsOnItsPortAndStops(): Unit = {
    val port = {
      // Binding port 0 gets a free port from the OS; the socket is closed so that the server can
      // take the port.
      val socket = new ServerSocket(0)
      try socket.getLocalPort finally socket.close()
    }
    val properties = new Properties()
    properties.setProperty("server.port", port.toString)
    properties.setProperty("server.database.0", Files.createTempDirectory("metricsdb").resolve("metricsdb").toString)
    properties.setProperty("server.dbname.0", "metricsdb")
    val dataSource = new DriverManagerDataSource(s"jdbc:hsqldb:hsql://localhost:$port/metricsdb", "sa", "")
    val bean = new HsqlServerBean(properties, dataSource, null)
    val connection = connect(port)
    assertEquals(1, count(connection, "VALUES 1"))
    connection.close()
    bean.close()
    try {
      connect(port).close()
      fail("the server still answers")
    } catch {
      case _: SQLException =>
    }
  }

  @Test def onlyTheFirstManagerStartsTheServer(): Unit = {
    // Evaluated only for its side effect; the value is discarded.
    TestWebapp.port
    System.setProperty("com.gs.manager.servers", "first-manager.invalid,localhost")
    try assertNull(new DbConfig().getHsqlServerBean)
    finally System.setProperty("com.gs.manager.servers", "localhost")
  }
}
