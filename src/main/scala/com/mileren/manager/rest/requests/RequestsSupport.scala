/*
 * Builds a RequestInfo for each call, recording the sender, remote address, server-local timestamp
 * and base URL; it must be mixed into a Scalatra servlet that also has the authentication support.
 */
package com.mileren.manager.rest.requests

import java.text.SimpleDateFormat
import java.util.Calendar

import com.mileren.manager.rest.security.XAPBasicAuthenticationSupport
import org.scalatra.ScalatraServlet

trait RequestsSupport {
  self: XAPBasicAuthenticationSupport with ScalatraServlet =>

  implicit def requestInfo: RequestInfo = {
    val submittedBy = if (isSecured) user(request).username else "anonymous"
    val submittedFrom = request.getRemoteAddr
    val submittedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance.getTime)
    val url = request.getScheme + "://" + request.getServerName + ":" + request.getServerPort + request.getContextPath
    new RequestInfo(submittedBy, submittedFrom, submittedAt, url)
  }

}
