package com.mileren.manager.rest.resources

import java.io.File

import scala.util.Try

/**
 * Resources uploaded for deployments, such as driver jars.
 */
trait ResourceManager {
  /**
   * The resource's file, None when there is no such resource.
   */
  def getDeploymentResource(name: String): Try[Option[File]]
}
