/*
 * Serves the database metadata endpoint by forwarding the driver class, URL and the optional jar,
 * resource, Maven and credential parameters to the database service.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest.model.DbConnectivityData
import com.mileren.manager.rest.service.DbService

import scala.util.Try

class DbApi(implicit dbService: DbService)
  extends DbApiSupport{

  override def dbMetadataDriverClassNameDbUrlGet(driverClassName: String, dbUrl: String, driverJarFilePath: Option[String], resourceName: Option[String], mavenGroupId: Option[String], mavenArtifactId: Option[String], mavenVersion: Option[String], user: Option[String], password: Option[String]): DbConnectivityData = {
    // Wrapping the call in Try turns any exception thrown by the service into a Failure, which is
    // then passed to the inherited getOrHalt.
    val metadataTry : Try[DbConnectivityData] = Try(dbService.getDbMetadata(driverClassName, dbUrl, driverJarFilePath,resourceName,mavenGroupId,mavenArtifactId,mavenVersion,user,password))
    getOrHalt(metadataTry)
  }
}
