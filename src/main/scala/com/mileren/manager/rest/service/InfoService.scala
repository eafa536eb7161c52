package com.mileren.manager.rest.service

import java.util.Properties

import com.mileren.manager.rest.model.EnvironmentInfo

/**
 * Information about the running program; its version comes from the build (version.properties).
 */
class InfoService {
  def getEnvironmentInfo: EnvironmentInfo = {
    val properties = new Properties()
    val stream = getClass.getResourceAsStream("/version.properties")
    try properties.load(stream) finally stream.close()
    EnvironmentInfo(properties.getProperty("version"))
  }
}
