package com.mileren.manager.rest.resources.simple

import java.io.File

import com.mileren.manager.rest.resources.ResourceManager
import com.mileren.manager.rest.service.CouldNotPerformOperationException

import scala.util.{Failure, Success, Try}

/**
 * Resources are the files of one folder; Spark applications have a folder of their own.
 */
class SimpleResourceManager(resourcesDir: File, sparkDir: File) extends ResourceManager {

  override def getDeploymentResource(name: String): Try[Option[File]] = {
    val file = new File(resourcesDir, name)
    if (file.getParentFile.getCanonicalFile != resourcesDir.getCanonicalFile)
      Failure(CouldNotPerformOperationException(s"Invalid resource name [$name]"))
    else
      Success(Some(file).filter(_.isFile))
  }
}
