/*
 * Tests the manager dump lookup of ServicesDumpService against a DefaultAdmin that reads the grid
 * TestWebapp describes. A successful lookup writes a zip under the webapp home, and the test reads
 * back its entry names. JUnit builds a fresh instance for each test, so each test begins its own
 * admin, and @After closes it and deletes the zip.
 */
package com.mileren.manager.rest.service

import java.nio.file.Files
import java.util.zip.ZipInputStream

import com.mileren.manager.rest.TestWebapp
import com.mileren.manager.rest.requests.simple.SimpleRequestManager
import org.junit.Assert._
import org.junit.{After, Test}
import org.openspaces.admin.internal.admin.DefaultAdmin

import scala.util.{Failure, Success}

class ServicesDumpServiceTest {
  // TestWebapp sets the home folder and the grid description the admin reads.
  private val zipFile = TestWebapp.home.resolve("work/restui-downloads/rest_entity.zip")
  private implicit val admin: DefaultAdmin = new DefaultAdmin
  admin.begin()
  private implicit val requestManager: SimpleRequestManager = SimpleRequestManager(1, 1)
  private val service = new ServicesDumpService

  @After def cleanUp(): Unit = {
    admin.close()
    Files.deleteIfExists(zipFile)
  }

  private def entryNames(): List[String] = {
    val in = new ZipInputStream(Files.newInputStream(zipFile))
    // getNextEntry returns null after the last entry, which ends the iterator; the stream is
    // closed even if reading fails.
    try Iterator.continually(in.getNextEntry).takeWhile(_ != null).map(_.getName).toList finally in.close()
  }

  @Test def aManagersDumpIsFoundByHostNameOrAddress(): Unit = {
    assertEquals(Success(""), service.getManagerServicesDump("host1", 11))
    assertEquals(List("gsm-host1-11.txt"), entryNames())
    // The zip is deleted so that the second lookup, by address instead of host name, must write it
    // again.
    Files.delete(zipFile)
    assertEquals(Success(""), service.getManagerServicesDump("127.0.0.1", 11))
    assertEquals(List("gsm-host1-11.txt"), entryNames())
  }

  @Test def anUnknownHostOrPidIsNotFound(): Unit = {
    assertEquals(Failure(IdNotFoundException("Did not find host [host9]")), service.getManagerServicesDump("host9", 11))
    assertEquals(Failure(IdNotFoundException("Did not find manager on host [host1] with pid [12]")), service.getManagerServicesDump("host1", 12))
    assertFalse(Files.exists(zipFile))
  }
}
