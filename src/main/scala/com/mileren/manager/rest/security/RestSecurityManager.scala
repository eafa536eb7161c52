/*
 * Stand-in for the sign-in service of the REST API: one user taken from the settings.
 */
package com.mileren.manager.rest.security

import com.mileren.internal.utils.GsEnv

import scala.util.{Failure, Success, Try}

/**
 * With the setting com.gs.security.enabled=true the API is secured and accepts the one user of
 * the settings com.gs.security.username and com.gs.security.password; otherwise everyone is let
 * in.
 */
object RestSecurityManager {

  case class Credentials(username: String, password: String)

  @volatile private var credentials: Option[Credentials] = None

  /**
   * Success(None) in non-secured mode, Success(Some(credentials)) in secured mode, and a Failure
   * when secured mode lacks its user or password.
   */
  def init(): Try[Option[Credentials]] = {
    val secured = GsEnv.property("com.gs.security.enabled").get("false").toBoolean
    val username = GsEnv.property("com.gs.security.username").get(null)
    val password = GsEnv.property("com.gs.security.password").get(null)
    if (!secured) {
      credentials = None
      Success(None)
    } else if (username == null || password == null) {
      Failure(new IllegalStateException("Secured mode needs com.gs.security.username and com.gs.security.password"))
    } else {
      credentials = Some(Credentials(username, password))
      Success(credentials)
    }
  }

  def isSecured: Boolean = credentials.isDefined

  def authenticate(username: String, password: String): Boolean = credentials.contains(Credentials(username, password))

  def close(): Unit = credentials = None
}
