/*
 * Serves a GET route that reads database connection settings from the request, rejects a missing
 * driver class name or database URL with status 400, and forwards every value to an abstract
 * method whose result the route block returns. Subclasses implement that method, so this class
 * only validates and forwards. The seven optional settings pass through as Option values, None
 * when the parameter is absent.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import scala.collection.JavaConversions._

import com.mileren.manager.rest.model._

abstract class DbApiSupport extends HttpServlet with ServletSupport {
  

// The two named path segments become the required driverClassName and dbUrl entries in params.
get("""/metadata/:driverClassName/:dbUrl""") {
    // Status 200 is set before any check; a failed check calls halt with 400 instead.
    status = 200

    val driverClassName: String = try {
      // If the key is absent, getOrElse calls halt with the "is required" message.
      params.get("driverClassName").map(_.toString).getOrElse(halt(400, "parameter [driverClassName] is required"))
    } catch {
      // If anything in the try throws, the catch picks its message by whether the key exists:
      // present gives the conversion message, absent gives the same "is required" text as above.
      case _: Throwable => halt(400, if (params.contains("driverClassName")) "could not convert parameter [driverClassName] to type [String]" else "parameter [driverClassName] is required")
    }

    val dbUrl: String = try {
      params.get("dbUrl").map(_.toString).getOrElse(halt(400, "parameter [dbUrl] is required"))
    } catch {
      case _: Throwable => halt(400, if (params.contains("dbUrl")) "could not convert parameter [dbUrl] to type [String]" else "parameter [dbUrl] is required")
    }

    // Optional parameters never halt when absent; only a throwing conversion triggers a 400.
    val driverJarFilePath: Option[String] = try {
      params.get("driverJarFilePath").map(_.toString)
    } catch {
      case _: Throwable => halt(400, "could not convert value of parameter [driverJarFilePath] to type [String]")
    }

    val resourceName: Option[String] = try {
      params.get("resourceName").map(_.toString)
    } catch {
      case _: Throwable => halt(400, "could not convert value of parameter [resourceName] to type [String]")
    }

    val mavenGroupId: Option[String] = try {
      params.get("mavenGroupId").map(_.toString)
    } catch {
      case _: Throwable => halt(400, "could not convert value of parameter [mavenGroupId] to type [String]")
    }

    val mavenArtifactId: Option[String] = try {
      params.get("mavenArtifactId").map(_.toString)
    } catch {
      case _: Throwable => halt(400, "could not convert value of parameter [mavenArtifactId] to type [String]")
    }

    val mavenVersion: Option[String] = try {
      params.get("mavenVersion").map(_.toString)
    } catch {
      case _: Throwable => halt(400, "could not convert value of parameter [mavenVersion] to type [String]")
    }

    val user: Option[String] = try {
      params.get("user").map(_.toString)
    } catch {
      case _: Throwable => halt(400, "could not convert value of parameter [user] to type [String]")
    }

    val password: Option[String] = try {
      params.get("password").map(_.toString)
    } catch {
      case _: Throwable => halt(400, "could not convert value of parameter [password] to type [String]")
    }

    // Named arguments pass each value under the same name to the subclass implementation.
    dbMetadataDriverClassNameDbUrlGet(
      driverClassName = driverClassName,
      dbUrl = dbUrl,
      driverJarFilePath = driverJarFilePath,
      resourceName = resourceName,
      mavenGroupId = mavenGroupId,
      mavenArtifactId = mavenArtifactId,
      mavenVersion = mavenVersion,
      user = user,
      password = password)
  }

  /**
   * expected return type: DbConnectivityData
   */
  def dbMetadataDriverClassNameDbUrlGet(driverClassName: String, dbUrl: String, driverJarFilePath: Option[String], resourceName: Option[String], mavenGroupId: Option[String], mavenArtifactId: Option[String], mavenVersion: Option[String], user: Option[String], password: Option[String]): DbConnectivityData
}
