/*
 * Finds a grid service manager by host and process id, asks the admin API to generate a services
 * dump for it, and downloads that dump into a zip file. A missing host or manager, and any
 * exception thrown while generating or downloading, comes back as a Failure. On success the result
 * string is empty, because the dump goes to the file.
 */
package com.mileren.manager.rest.service

import java.io.File
import java.util
import java.util.Set

import com.mileren.manager.rest.requests.RequestManager
import grizzled.slf4j.Logger
import org.openspaces.admin.{Admin, AdminException}
import org.openspaces.admin.dump.{DumpProvider, DumpResult}
import org.openspaces.admin.internal.admin.DefaultAdmin
import org.openspaces.admin.machine.Machine
import com.mileren.manager.rest.util.ServicesDumpUtils

import scala.util.{Failure, Try}

class ServicesDumpService(implicit val admin: DefaultAdmin, val requestManager: RequestManager) {
  val logger = Logger(getClass)

  val LAST_FETCH_ROWS_NUMBER = 3000

  def getManagerServicesDump(hostid: String, pid: Int): Try[String] = {
    // The id matches a hostname ignoring case or a host address exactly, so "Node1" finds hostname
    // "node1".
    val host: Machine = getMachineById(hostid) match {
      case Some(host) => host
      case None =>
        return Failure(new IdNotFoundException(s"Did not find host [$hostid]"))
    }

    // Takes the first manager on that host whose JVM pid equals pid.
    val foundManagers = host.getGridServiceManagers.getManagers.find(manager => manager.getVirtualMachine.getDetails.getPid == pid)

    if (foundManagers.isEmpty){
      return Failure(new IdNotFoundException(s"Did not find manager on host [$hostid] with pid [$pid]"))
    }

    val manager = foundManagers.get

    getGridServiceServicesDump(manager)
  }

  private def getMachineById(id: String): Option[Machine] = {
    admin.getMachines.getMachines.find(m => m.getHostName.equalsIgnoreCase(id) || m.getHostAddress.equals(id))
  }

  def getGridServiceServicesDump(dumpProvider: DumpProvider): Try[String] = {
    val dumpProviders = new util.HashSet[DumpProvider]
    dumpProviders.add(dumpProvider)
    // Any throwable from the dump step, including the rethrown AdminException, becomes a Failure
    // here.
    Try {
      generateAndDownloadDump(admin, dumpProviders)
      ""
    }
  }

  private def generateAndDownloadDump(admin: Admin, dumpProvidersSet: Set[DumpProvider]) {
    // An empty set means nothing to dump. The public caller always adds one provider.
    if (dumpProvidersSet.size == 0) {
      return
    }
    val generatedDump: DumpResult = admin.generateDump(dumpProvidersSet, null, "rest_cause", null, ServicesDumpUtils.getServicesDumpOptions)
    generatedDump.downloadSize
    val zipFile: File = ServicesDumpUtils.getZipFile("rest_entity", remove = true)
    try {
      generatedDump.download(zipFile, null)
    }
    catch {
      // A failed download is logged and rethrown, so the caller returns Failure.
      case e: AdminException => {
        if (logger.isErrorEnabled) {
          logger.error(e)
        }
        throw e
      }
    }
  }
}
