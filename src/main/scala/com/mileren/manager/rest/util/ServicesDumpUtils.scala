package com.mileren.manager.rest.util

import java.io.File
import java.nio.file.Files
import javax.servlet.http.HttpServletResponse

import com.mileren.start.SystemLocations
import grizzled.slf4j.Logger

/**
 * Where services dumps are placed, what they hold, and how they are sent to a client.
 */
object ServicesDumpUtils {
  val DOWNLOAD_DIRECTORY = "restui-downloads"

  def getDownloadDirectory(name: String): File = {
    val directory = SystemLocations.singleton().work(name).toFile
    directory.mkdirs()
    directory
  }

  /**
   * The zip file for an entity's dump in the download folder; with remove, an earlier one is
   * deleted first.
   */
  def getZipFile(name: String, remove: Boolean): File = {
    val zipFile = new File(getDownloadDirectory(DOWNLOAD_DIRECTORY), name + ".zip")
    if (remove) zipFile.delete()
    zipFile
  }

  def getServicesDumpOptions: Array[String] = Array("summary", "thread", "heap", "log")

  def download(file: File, entityName: String, response: HttpServletResponse, logger: Logger): Unit = {
    if (logger.isDebugEnabled) {
      logger.debug("Sending services dump " + file + " of " + entityName)
    }
    response.setContentType("application/zip")
    response.setHeader("Content-Disposition", "attachment; filename=\"" + entityName + ".zip\"")
    response.setContentLengthLong(file.length)
    Files.copy(file.toPath, response.getOutputStream)
    response.getOutputStream.flush()
  }
}
