package com.mileren.manager.rest.service

import com.mileren.manager.rest.model.ServicesDumpResultContainer
import com.mileren.manager.rest.util.ServicesDumpUtils
import org.openspaces.admin.dump.DumpProvider
import org.openspaces.admin.internal.admin.DefaultAdmin

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

/**
 * Services dumps of grid components: one container, the containers of one service, or every
 * container and manager of every host. Each dump is a zip in the download folder.
 */
class HostService(implicit val admin: DefaultAdmin) {

  def getContainerServicesDump(id: String): Try[ServicesDumpResultContainer] =
    admin.getGridServiceContainers.asScala.find(_.getId == id) match {
      case Some(container) => Try(generateDump(Seq(container), id))
      case None => Failure(IdNotFoundException(s"Did not find container [$id]"))
    }

  def getAllHostsServicesDump: ServicesDumpResultContainer = {
    val managers = admin.getMachines.getMachines.toSeq.flatMap(_.getGridServiceManagers.getManagers)
    generateDump(managers ++ admin.getGridServiceContainers.asScala, "all_services")
  }

  def getProcessingUnitServicesDump(name: String): Try[ServicesDumpResultContainer] =
    admin.getProcessingUnits.asScala.find(_.getName == name) match {
      case Some(pu) =>
        val containerIds = pu.getInstances.asScala.map(_.getContainer).toSet
        Try(generateDump(admin.getGridServiceContainers.asScala.filter(c => containerIds.contains(c.getId)), name))
      case None => Failure(IdNotFoundException(s"Did not find service [$name]"))
    }

  /**
   * With no providers nothing is generated, and the result holds no file name.
   */
  private def generateDump(dumpProviders: Seq[DumpProvider], entityName: String): ServicesDumpResultContainer = {
    if (dumpProviders.isEmpty) {
      return new ServicesDumpResultContainer(entityName, null)
    }
    val dumpResult = admin.generateDump(dumpProviders.toSet.asJava, null, "rest_cause", null, ServicesDumpUtils.getServicesDumpOptions)
    val zipFile = ServicesDumpUtils.getZipFile(entityName, remove = true)
    dumpResult.download(zipFile, null)
    new ServicesDumpResultContainer(entityName, zipFile.getName)
  }
}
