package com.mileren.manager.rest.security

import java.nio.charset.StandardCharsets
import java.util.Base64
import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import org.scalatra.ScalatraBase

import scala.util.Try

/**
 * HTTP Basic authentication against RestSecurityManager. In non-secured mode every request is let
 * in.
 */
trait XAPBasicAuthenticationSupport {
  self: ScalatraBase =>

  case class User(username: String)

  def isSecured: Boolean = RestSecurityManager.isSecured

  private def basicCredentials(request: HttpServletRequest): Option[(String, String)] =
    Option(request.getHeader("Authorization")).filter(_.startsWith("Basic ")).flatMap { header =>
      Try(new String(Base64.getDecoder.decode(header.substring(6).trim), StandardCharsets.UTF_8)).toOption
    }.filter(_.contains(':')).map(decoded => (decoded.substring(0, decoded.indexOf(':')), decoded.substring(decoded.indexOf(':') + 1)))

  /**
   * The signed-in user of the request; the request must carry credentials.
   */
  def user(request: HttpServletRequest): User = User(basicCredentials(request).get._1)

  /**
   * Halts with 401 and a Basic challenge unless the API is not secured or the request carries
   * credentials that RestSecurityManager accepts.
   */
  def assertAuthenticated(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    if (isSecured && !basicCredentials(request).exists { case (username, password) => RestSecurityManager.authenticate(username, password) }) {
      halt(401, "Unauthorized", Map("WWW-Authenticate" -> "Basic realm=\"ops-manager\""))
    }
  }
}
