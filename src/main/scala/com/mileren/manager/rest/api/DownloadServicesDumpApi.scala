/*
 * Serves a services-dump download by reading a container id, an all-machines flag or a service
 * name from the request, asking the host service for the dump, and streaming the resulting zip
 * file into the response. When several parameters are present, the first one in the order
 * container, all machines, service name is used. The zip is deleted after it is streamed.
 * Stream-related IllegalStateExceptions raised while rendering are swallowed.
 */
package com.mileren.manager.rest.api

import java.io.File
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import com.mileren.manager.rest.model.ServicesDumpResultContainer
import com.mileren.manager.rest.service.HostService
import com.mileren.manager.rest.util.ServicesDumpUtils

import scala.util.{Success, Try}

class DownloadServicesDumpApi(implicit service: HostService)
  extends DownloadServicesDumpApiSupport {

  private val ENTITY_NAME = "entity_name"
  private val FILE_NAME = "file_name"
  private val CONTAINER_ID = "container_id"
  private val ALL_MACHINES_ID = "all_machines"
  private val PU_NAME = "service_name"

  override def downloadServicesDumpGet(): String = {

    val containerId: String = request.getParameter(CONTAINER_ID)
    val allServices: String = request.getParameter(ALL_MACHINES_ID)
    val puName: String = request.getParameter(PU_NAME)

    if (logger.isDebugEnabled) {
      logger.debug(">>> DownloadServicesApi, containerId=" + containerId)
      logger.debug(">>> DownloadServicesApi, allServices=" + allServices)
      logger.debug(">>> DownloadServicesApi, puName=" + puName)
    }

    // The default result has null names, so a request with none of the three parameters ends with
    // "Failed to generate services dump for " and an empty prefix.
    var servicesDumpResultContainer: Try[ServicesDumpResultContainer] = Success(new ServicesDumpResultContainer(null, null))
    if (containerId != null) {
      servicesDumpResultContainer = service.getContainerServicesDump(containerId)
    } else if (allServices != null) {
      servicesDumpResultContainer = Success(service.getAllHostsServicesDump)
    } else if (puName != null) {
      servicesDumpResultContainer = service.getProcessingUnitServicesDump(puName)
    }

    // A Failure from the container or service-name lookup skips the download and falls through to
    // DOWNLOAD_FAILED.
    if (servicesDumpResultContainer.isSuccess) {
      val entityName: String = servicesDumpResultContainer.get.entityName
      val fileName: String = servicesDumpResultContainer.get.fileName

      // Both names are required; for example, a dump for container c1 that lacks either name
      // returns "Failed to generate services dump for container [c1]".
      if ((entityName != null) && (fileName != null)) {
        val downloadDir: File = ServicesDumpUtils.getDownloadDirectory(ServicesDumpUtils.DOWNLOAD_DIRECTORY)
        // When the download directory is absent, nothing is streamed, but DOWNLOAD_SUCCESS is
        // still returned.
        if (downloadDir.exists) {
          val zipFileToDownload: File = new File(downloadDir, fileName)
          ServicesDumpUtils.download(zipFileToDownload, entityName, response, logger)
          // The zip is removed once it has been streamed, and a failed delete is only logged at
          // debug level.
          val deleted: Boolean = zipFileToDownload.delete
          if (logger.isDebugEnabled) {
            logger.debug(" DownloadServicesApi, deleted=" + deleted)
          }
        }
        return "DOWNLOAD_SUCCESS"
      } else {
        var messagePrefix: String = ""
        if (allServices != null) {
          messagePrefix = "all services"
        } else if (containerId != null) {
          messagePrefix = "container [" + containerId + "]"
        } else if (puName != null) {
          messagePrefix = "service [" + puName + "]"
        }
        return "Failed to generate services dump for " + messagePrefix
      }
    }

    "DOWNLOAD_FAILED"
  }

  // IllegalStateExceptions about the stream are ignored, everything else is rendered as usual
  override protected def renderUncaughtException(exc: Throwable)(implicit request: HttpServletRequest, response: HttpServletResponse): Unit = {
    // The match on "STREAM" is case-sensitive, and an exception with a null message always goes to
    // the default rendering.
    if (exc.getMessage != null && exc.getMessage.contains("STREAM") && exc.isInstanceOf[IllegalStateException]) {
    } else super.renderUncaughtException(exc)
  }

}
