/*
 * Fetches services dumps from /restui/downloadServicesDump of the shared webapp and checks the
 * attachment header, the names of the entries in the returned zip, and that the zip under
 * work/restui-downloads is gone once sent. Entities are chosen by container_id, service_name or
 * all_machines; failures return a text body.
 */
package com.mileren.manager.rest.api

import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.util.zip.ZipInputStream

import com.mileren.manager.rest.TestWebapp
import com.mileren.manager.rest.TestWebapp.{defaultGrid, get, writeGrid}
import org.junit.Assert._
import org.junit.{After, Test}

class DownloadServicesDumpApiTest {
  /**
   * All test classes share one webapp, so the default grid is put back after each test.
   */
  @After def restoreGrid(): Unit = writeGrid(defaultGrid)

  private def entryNames(zip: Array[Byte]): Set[String] = {
    val in = new ZipInputStream(new ByteArrayInputStream(zip))
    // Reads entries until getNextEntry returns null; only the names are kept, as a set.
    Iterator.continually(in.getNextEntry).takeWhile(_ != null).map(_.getName).toSet
  }

  /**
   * Downloads a dump; its zip file is deleted once sent, right after the body has reached the
   * client, so that is waited for a moment.
   */
  private def download(query: String, entity: String): Set[String] = {
    val response = get("/restui/downloadServicesDump?" + query)
    assertEquals(response.body, 200, response.status)
    assertEquals(s"""attachment; filename="$entity.zip"""", response.headers("Content-Disposition"))
    val zipFile = TestWebapp.home.resolve(s"work/restui-downloads/$entity.zip")
    val deadline = System.currentTimeMillis + 5000
    // Polls every 20 ms for at most 5 seconds.
    while (Files.exists(zipFile) && System.currentTimeMillis < deadline) Thread.sleep(20)
    assertFalse(Files.exists(zipFile))
    entryNames(response.bytes)
  }

  @Test def aContainersDump(): Unit = {
    assertEquals(Set("gsc-host1-101.txt"), download("container_id=host1-101", "host1-101"))
  }

  @Test def aServicesDumpHoldsTheContainersOfItsInstances(): Unit = {
    // The orders instances run in containers 101 to 104, so four entries; 105 runs web.
    assertEquals(Set("gsc-host1-101.txt", "gsc-host1-102.txt", "gsc-host1-103.txt", "gsc-host1-104.txt"),
      download("service_name=orders", "orders"))
  }

  @Test def allMachinesDumpHoldsEveryContainerAndManager(): Unit = {
    // All five containers plus the manager with pid 11 on host1; the dump is named all_services.
    assertEquals((101 to 105).map(pid => s"gsc-host1-$pid.txt").toSet + "gsm-host1-11.txt",
      download("all_machines=true", "all_services"))
  }

  @Test def unknownContainerOrServiceFails(): Unit = {
    assertEquals("DOWNLOAD_FAILED", get("/restui/downloadServicesDump?container_id=host1-999").body)
    assertEquals("DOWNLOAD_FAILED", get("/restui/downloadServicesDump?service_name=nothing").body)
  }

  @Test def aServiceWithoutInstancesHasNoDump(): Unit = {
    // Emptying web's instance list leaves nothing to dump, and the message names the service.
    writeGrid(defaultGrid.replace("""[{"container": "host1-105"}]""", "[]"))
    assertEquals("Failed to generate services dump for service [web]", get("/restui/downloadServicesDump?service_name=web").body)
  }
}
