/*
 * Tests the CPU queries of HsqlDbDataHandler against the test webapp's metrics database. Rows are
 * written and deleted through short-lived connections and tagged with the host value
 * 'handler-test'. The handler always queries through the one shared connection held in the
 * companion object.
 */
package com.mileren.newwebui

import java.sql.{Connection, Timestamp}
import java.util.concurrent.{Callable, Executors, TimeUnit}

import com.mileren.manager.rest.TestWebapp
import com.mileren.metrics.hsqldb.PredefinedSystemMetrics
import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.JavaConverters._

object HsqlDbDataHandlerTest {
  // Never closed: the handler keeps each statement on the connection that first prepared it.
  lazy val queries: Connection = TestWebapp.metricsDb()
}

class HsqlDbDataHandlerTest {
  import HsqlDbDataHandlerTest.queries

  private val Cpu = PredefinedSystemMetrics.PROCESS_CPU_USED_PERCENT

  /**
   * Each row is (service, age in ms, value); its timestamp is now minus age, and the other columns
   * are fixed.
   */
  private def write(rows: Seq[(String, Long, Double)]): Unit = {
    val connection = TestWebapp.metricsDb()
    try {
      val insert = connection.prepareStatement(s"INSERT INTO ${Cpu.getTableName} VALUES (?, ?, 'handler-test', '201', ?, '1', NULL, NULL, true, NULL)")
      for ((service, age, value) <- rows) {
        insert.setTimestamp(1, new Timestamp(System.currentTimeMillis - age))
        insert.setDouble(2, value)
        insert.setString(3, service)
        insert.executeUpdate()
      }
    } finally connection.close()
  }

  /**
   * Only the rows tagged by write are removed, which leaves other tests' data in the shared
   * database.
   */
  @After def deleteRows(): Unit = {
    val connection = TestWebapp.metricsDb()
    try connection.createStatement().execute(s"DELETE FROM ${Cpu.getTableName} WHERE HOST = 'handler-test'")
    finally connection.close()
  }

  @Test def utilizationAveragesEveryReadingOfAnInstance(): Unit = {
    // Three readings of instance 1 average to (0.1 + 0.1 + 0.4) / 3 = 0.2.
    write(Seq(("billing", 30000, 0.1), ("billing", 20000, 0.1), ("billing", 10000, 0.4)))
    val billing = HsqlDbDataHandler.getCpuUtilizationInfoFromHsqlDb(queries).get("billing")
    assertEquals(0.2, billing.getInstancesAvgUtilization.get("1").doubleValue, 1e-9)
  }

  @Test def concurrentQueriesEachGetTheirOwnServicesRows(): Unit = {
    // Ten ages from 15 s to 60 s, each with a billing row at 0.1 and a payments row at 0.9, make
    // 20 rows.
    write(for (age <- 15000L to 60000L by 5000; (service, value) <- Seq(("billing", 0.1), ("payments", 0.9))) yield (service, age, value))
    val from = System.currentTimeMillis - 120000
    val pool = Executors.newFixedThreadPool(4)
    try {
      val results = Seq("billing" -> 0.1, "payments" -> 0.9, "billing" -> 0.1, "payments" -> 0.9).map { case (service, value) =>
        pool.submit(new Callable[Seq[Set[Double]]] {
          override def call(): Seq[Set[Double]] = (1 to 300).map(_ =>
            HsqlDbDataHandler.getCpuMetricsFromHsqlDbByService(queries, from, service).values.asScala.map(_.doubleValue).toSet)
        }) -> value
      }
      // Each of the four tasks runs 300 queries, and every result set must hold only its own
      // service's value, so any result that shows the other service's value fails the test.
      for ((result, value) <- results; values <- result.get(60, TimeUnit.SECONDS)) assertEquals(Set(value), values)
    } finally pool.shutdownNow()
  }
}
