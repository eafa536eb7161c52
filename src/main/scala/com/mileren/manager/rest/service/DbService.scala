/*
 * Connects to a database through a JDBC driver and returns its tables as DbConnectivityData. The
 * driver comes from a jar path, a deployment resource, Maven coordinates, or the driver class name
 * alone. getDbMetadata builds a DatabaseMetaDataReader, then maps each TableInfo through the
 * column, index and primary-key helpers and the name converter. It also reports whether the
 * manager runs alone on localhost. Failures become InvalidUsernameOrPassword or
 * InvalidDatabaseQueryString, while CouldNotPerformOperationException is rethrown as is.
 */
package com.mileren.manager.rest.service

import java.net.URL
import java.nio.file.Paths
import java.sql.{SQLException, SQLInvalidAuthorizationSpecException}
import java.util.Properties
import java.util.logging.Logger

import com.mileren.manager.rest.model._
import com.mileren.manager.rest.resources.ResourceManager
import com.mileren.start.SystemInfo
import com.mileren.utils.jdbc.{DatabaseMetaDataReader, TableInfo}
import org.openspaces.admin.internal.admin.DefaultAdmin

import scala.collection.JavaConverters._
import scala.util.{Failure, Success}

class DbService(implicit val admin: DefaultAdmin, val resourceManager: ResourceManager) {

  private val log = Logger.getLogger(this.getClass.getName)

  def getDbMetadata(driverClassName: String,
                    dbUrl: String,
                    driverJarFilePath: Option[String],
                    resourceName: Option[String],
                    mavenGroupId: Option[String],
                    mavenArtifactId: Option[String],
                    mavenVersion: Option[String],
                    user:Option[String],
                    password:Option[String]) : DbConnectivityData = {

    try {
      val connectionProperties = new Properties()
      // Only credentials that are supplied become connection properties; the user is trimmed, but
      // the password is kept exactly as given.
      user.foreach(u => connectionProperties.setProperty("user", u.trim))
      password.foreach(connectionProperties.setProperty("password",_))

      val databaseDriverBuilder = new DatabaseMetaDataReader.Builder(dbUrl.trim()).properties(connectionProperties)

      // The driver source is chosen in priority order: jar path, then deployment resource, then
      // Maven coordinates only when all three are present, else the driver class name alone.
      val databaseMetaDataReader = (
        if (driverJarFilePath.isDefined) {
          databaseDriverBuilder.driver(driverClassName.trim(), Paths.get(driverJarFilePath.get.trim))
        } else if (resourceName.isDefined) {
          resourceManager.getDeploymentResource(resourceName.get.trim) match {
            // A failed lookup and a missing resource both surface as
            // CouldNotPerformOperationException, which the catch below rethrows unchanged.
            case Failure(x) => throw new CouldNotPerformOperationException(x.getMessage)
            case Success(None) => throw new CouldNotPerformOperationException(s"Could not find driver jar file ${resourceName.get}")
            case Success(Some(resource)) => databaseDriverBuilder.driver(driverClassName.trim(), Paths.get(resource.getPath))
          }
        } else if (mavenGroupId.isDefined && mavenArtifactId.isDefined && mavenVersion.isDefined) {
          val mavenJarUrl = createMvnJarUrl(mavenGroupId.get.trim, mavenArtifactId.get.trim, mavenVersion.get.trim)
          databaseDriverBuilder.driver(driverClassName.trim(), new URL(mavenJarUrl))
        } else {
          databaseDriverBuilder.driver(driverClassName.trim)
        }
        ).build()
      val dbTables = databaseMetaDataReader.getTables()
      val tables = dbTables.asScala.map { tableInfo =>
        DbTableInfo(
          name = tableInfo.getId.getName,
          suggestedPojoClassName = getSuggestedPojoClassName(tableInfo.getId.getName),
          schema = Option(tableInfo.getId.getSchema),
          catalog = Option(tableInfo.getId.getCatalog),
          `type` = tableInfo.getId.getType,
          columns = createDbTableColumnsInfo(tableInfo),
          indexes = createDbTableIndexesInfo(tableInfo),
          primaryKeys = createDbTablePrimaryKeys(tableInfo)
        )
      }

      //check if this dbMetadata invocation is local
      val host = SystemInfo.singleton().getManagerClusterInfo.getCurrServer.getHost
      // The call counts as local only when the current server's host is exactly "localhost" and
      // the cluster lists a single server.
      val isLocalManager = ("localhost" == host) && (SystemInfo.singleton().getManagerClusterInfo.getServers.length == 1)
      DbConnectivityData(isLocalManager,tables.toList)
    }
    catch {
      // This case must stay before the SQLException case, since it is a subclass and would
      // otherwise be caught there.
      case e: SQLInvalidAuthorizationSpecException =>
        log.warning(e.toString + " " + e.getCause)
        throw new InvalidUsernameOrPassword("username-password-error")
      case e: SQLException =>
        log.warning("Error code [" + e.getErrorCode + "], Error: " + e.getCause + " " + e.toString)
        // These two vendor error codes are also treated as bad credentials; any other SQL failure
        // is reported as a connection-string error.
        if (e.getErrorCode == 1045 || e.getErrorCode == 18456)
          throw new InvalidUsernameOrPassword("username-password-error")
        else
          throw new InvalidDatabaseQueryString("database-connection")
      case e: CouldNotPerformOperationException => throw e
      // Anything else ends up here, for example a MalformedURLException from the Maven jar URL.
      case e: Exception => {

        log.warning(e.toString + " " + e.getCause)
        throw new InvalidDatabaseQueryString("connection-error")
      }

    }
  }

  def createDbTableColumnsInfo(tableInfo: TableInfo) : List[DbTableColumnInfo] = {
    tableInfo.getColumns.asScala.map { columnInfo =>
      DbTableColumnInfo(
        name = columnInfo.getName,
        suggestedFieldName = getSuggestedFieldName(columnInfo.getName),
        `type` = columnInfo.getType.getName)
    }.toList
  }

  private def createDbTableIndexesInfo(tableInfo: TableInfo) : Option[List[DbTableIndexInfo]] = {
    // Indexes without a name are dropped, and an empty result becomes None rather than an empty
    // list.
    val indexes = tableInfo.getIndexes.asScala.filter(index => index.getName != null).map { index =>
      DbTableIndexInfo(name = index.getName,columns = index.getColumns.asScala.toList)
    }
    if(indexes.isEmpty) None else Some(indexes.toList)
  }

  private def createDbTablePrimaryKeys(tableInfo: TableInfo) : Option[List[String]] = {
    // Returns None when the table has no primary-key columns.
    if(tableInfo.getPrimaryKey.isEmpty) None else Some(tableInfo.getPrimaryKey.asScala.toList)
  }

  private def createMvnJarUrl(groupId: String, artifactId: String, version: String): String =
  {
    // The repository root can be overridden by a system property and gets a trailing slash if it
    // lacks one; e.g. group org.h2, artifact h2, version 1.4 gives root/org/h2/h2/1.4/h2-1.4.jar.
    var mvnRepositoryLocation: String  = System.getProperty("com.gs.maven.repository.location","https://repo1.maven.org/maven2")
    if (!mvnRepositoryLocation.endsWith("/")) mvnRepositoryLocation = mvnRepositoryLocation + '/'
    val convertedGroupId = groupId.replace('.','/')
    s"$mvnRepositoryLocation$convertedGroupId/$artifactId/$version/$artifactId-$version.jar"
  }

  private def getSuggestedPojoClassName(tableName: String) : String = {
    convertDbNameToJavaName(tableName,true)
  }

  private def getSuggestedFieldName(fieldName : String) : String = {
    convertDbNameToJavaName(fieldName,false)
  }

  private def convertDbNameToJavaName(name: String, isFirstCharWithUpperCase: Boolean) = {
    // An all-uppercase name is lowered first, so only underscore boundaries become capitals;
    // mixed-case names keep their casing. For example, ORDER_ITEM becomes order_item, then
    // OrderItem as a class name or orderItem as a field name.
    val nameWithLowerCase = if (name.toUpperCase == name) name.toLowerCase else name
    val chars : Array[Char] =  nameWithLowerCase.toCharArray
    val charsLength = chars.length
    0 until charsLength foreach { index =>
      // Only the character after each underscore is capitalised; a trailing underscore has no next
      // character and is simply removed later.
      if (chars(index) == '_' && (index + 1 < charsLength)) {
        chars(index + 1) = Character.toUpperCase(chars(index + 1))
      }
    }
    // The guard keeps an empty name from indexing into an empty array; it yields "".
    if (charsLength > 0) {
      if (isFirstCharWithUpperCase) chars(0) = Character.toUpperCase(chars(0))
      else chars(0) = Character.toLowerCase(chars(0))
    }
    new String(chars).replace("_", "")
  }
}
